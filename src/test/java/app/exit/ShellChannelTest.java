package app.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bridge.HostBridge;
import com.beldeno.player.Kiosk;
import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;
import com.beldeno.player.boot.WatchdogService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jobs.BackgroundTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ShellApiServer;

/** The shell channel, from the start, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class ShellChannelTest {
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private ShellApiServer api;
    private PlayerApp app;
    private HostBridge bridge;
    private String token;

    @Before
    public void start() throws Exception {
        api = new ShellApiServer("channel-token");
        api.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(api.clientSocketFactory());
        KioskActivity activity = Kiosk.launch().get();
        app = Kiosk.app();
        bridge = (HostBridge) shadowOf(activity.webView).getJavascriptInterface("__beldenoHost__");
        token = activity.getBridgeToken();
    }

    @After
    public void stop() {
        api.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    @Test
    public void unusableCredentialsAreRefusedAndTheOldOnesKept() {
        bridge.setChannelCredentials(token, api.baseUrl() + "//", "channel-token");
        Credentials good = app.shellChannel.current();
        assertEquals(new Credentials(api.baseUrl(), "channel-token"), good);
        bridge.setChannelCredentials(token, "http://127.0.0.1:1", "other");
        bridge.setChannelCredentials(token, "https://127.0.0.1:1", "  ");
        assertEquals(good, app.shellChannel.current());
    }

    @Test
    public void storedCredentialsSurviveARestartOfTheApp() {
        bridge.setChannelCredentials(token, api.baseUrl(), "channel-token");
        app.onCreate();
        assertEquals(new Credentials(api.baseUrl(), "channel-token"), app.shellChannel.current());
    }

    @Test
    public void theServiceTickChecksInWithTheTokenAndRecordsTheAnswer() throws Exception {
        bridge.setChannelCredentials(token, api.baseUrl(), "channel-token");
        WatchdogService service = Robolectric.buildService(WatchdogService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.lastShellCheckAt > 0);
        for (int i = 0; i < 3000 && app.shellChannel.getLastResponse() == null; i++) Thread.sleep(10);
        assertEquals(1, api.requests().size());
        assertEquals("channel-token", api.requests().get(0).token);
        assertTrue(api.requests().get(0).body.contains("\"freeDiskBytes\""));
        assertEquals(new Response(true), app.shellChannel.getLastResponse());
    }

    @Test
    public void afterAResetTheTaskSendsNothing() {
        bridge.setChannelCredentials(token, api.baseUrl(), "channel-token");
        bridge.setAutoRecovery(token, false);
        bridge.reset(token);
        new BackgroundTask(1, app.shellChannel).run();
        assertEquals(0, api.requests().size());
        assertNull(app.shellChannel.getLastResponse());
    }
}
