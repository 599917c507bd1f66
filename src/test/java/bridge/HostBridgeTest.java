package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import app.exit.PageHeartbeat;
import com.beldeno.player.Kiosk;
import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The kiosk screen from the start, and the page's bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class HostBridgeTest {
    private static final String PLAYER = "https://player.example";
    private static final String OFFLINE = "file:///android_asset/offline.html";

    private PlayerApp app;
    private ActivityController<KioskActivity> controller;
    private KioskActivity activity;
    private HostBridge bridge;
    private String token;

    @Before
    public void start() {
        controller = Kiosk.launch();
        app = Kiosk.app();
        activity = controller.get();
        bridge = (HostBridge) shadowOf(activity.webView).getJavascriptInterface("__beldenoHost__");
        token = activity.getBridgeToken();
    }

    private static JsonObject json(String text) {
        return JsonElementKt.getJsonObject(jsonconfig.JsonDefaults.defaultJson.parseToJsonElement(text));
    }

    @Test
    public void playerPageLoadsWithTheBootstrapAndBridge() {
        assertEquals(PLAYER, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.pageLoading);
        assertTrue(support.KioskSupport.bridgeScript(token).contains(token));
    }

    @Test
    public void statusPayloadsCarryTheirKeys() {
        assertEquals(new HashSet<>(Arrays.asList("androidRelease", "androidSdk", "model", "shellVersion", "deviceOwner",
                "canRecover", "recoveryOff", "canGrantRecovery", "lowRam", "restartUnsafe", "canInstallUpdates",
                "recoveryRung", "freeDiskBytes", "webDebugging")), json(bridge.getDeviceStatus(token)).keySet());
        assertEquals(new HashSet<>(Arrays.asList("recoveries", "lastCrash", "lastCrashAt")),
                json(bridge.getCrashInfo(token)).keySet());
        assertEquals("0.2.0", bridge.getVersion(token));
        assertTrue(json(bridge.getUpdateStatus(token)).containsKey("currentVersion"));
        assertTrue(json(bridge.getUpdateAvailability(token)).containsKey("available"));
    }

    @Test
    public void aWrongTokenGetsNothing() {
        assertNull(bridge.getDeviceStatus("not-the-token"));
        assertNull(bridge.getCrashInfo(null));
        assertFalse(bridge.saveSettings("not-the-token", "{\"screen\":1}"));
        bridge.setStage("not-the-token", 7);
        bridge.exitKiosk("not-the-token");
        assertEquals(2, bridge.getStage(token));
        assertFalse(activity.isFinishing());
        assertNull(bridge.getSettings(token));
    }

    @Test
    public void theMethodsReachTheirHandlers() {
        bridge.setStage(token, 1);
        assertEquals(1, bridge.getStage(token));
        assertEquals(1, bridge.getLoadStage(token));
        assertTrue(bridge.saveSettings(token, "{\"screen\":1}"));
        assertFalse(bridge.saveSettings(token, "[1]"));
        assertEquals("{\"screen\":1}", bridge.getSettings(token));

        bridge.setWebDebugging(token, true);
        assertTrue(bridge.isWebDebugging(token));
        bridge.switchWebDebugging(token, false);
        assertFalse(activity.webDebuggingEnabled);
        assertFalse(app.runtimeStore.load().webDebugging);

        bridge.setStatusMode(token, "soft");
        assertEquals("soft", bridge.getStatusMode(token));
        assertEquals("soft", app.runtimeStore.load().kioskMode);
        assertFalse(bridge.setAutoRecovery(token, false));
        assertTrue(new File(app.getFilesDir(), "recovery-off").exists());
        assertTrue(bridge.setAutoRecovery(token, true));

        bridge.logEvent(token, "test", "from the page");
        bridge.log(token, "page says hi");
        String events = bridge.getEvents(token);
        assertTrue(events, events.contains("from the page") && events.contains("page says hi"));

        assertEquals(SystemClock.elapsedRealtime(), bridge.now(token));
        assertEquals(activity.availableDiskBytes(), bridge.getFreeDiskBytes(token));
        assertEquals(activity.availableDiskBytes(), bridge.availableDiskBytes(token));
        assertFalse(bridge.isDeviceOwner(token));
        assertTrue(bridge.isMainThreadResponsive(token));

        bridge.heartbeat(token, 0);
        bridge.heartbeat(token, 0);
        assertEquals(2, PageHeartbeat.framelessBeats.get());
        bridge.heartbeat(token, 3);
        assertEquals(0, PageHeartbeat.framelessBeats.get());
        assertEquals(SystemClock.elapsedRealtime(), PageHeartbeat.lastBeatAt.get());
        bridge.setContentInterval(token, 60_000L);
        bridge.contentChanged(token);
        assertTrue(PageHeartbeat.contentWatch.get());
        assertEquals(SystemClock.elapsedRealtime(), PageHeartbeat.lastContentChangeAt.get());

        assertTrue(bridge.isPageLoading(token));
        bridge.loadFinished(token);
        assertFalse(bridge.isPageLoading(token));

        bridge.setRebuilding(token, true);
        assertTrue(activity.rebuilding);
        bridge.rebuildDone(token);
        assertFalse(activity.rebuilding);

        bridge.showOffline(token);
        assertEquals(OFFLINE, shadowOf(activity.webView).getLastLoadedUrl());
        bridge.reload(token, true);
        assertEquals(PLAYER, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(1, bridge.getStage(token));
        bridge.reloadPage(token, false);
        assertEquals(2, bridge.getStage(token));
        WebView before = activity.webView;
        bridge.rebuild(token);
        assertNotEquals(before, activity.webView);

        bridge.setChannelCredentials(token, "https://api.example/", "secret");
        assertEquals("https://api.example", app.shellChannel.current().apiUrl);

        bridge.setUpdateChecking(token);
        assertTrue(app.updateController.checking.get());
        assertTrue(bridge.openOverlaySettings(token));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(bridge.openInstallSettings(token));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCaptureIsAJpegOfTheWindowsSize() throws Exception {
        View decor = activity.getWindow().getDecorView();
        AtomicReference<Object> result = new AtomicReference<>();
        // The capture waits for PixelCopy on the main looper, so it runs off it, as the bridge does.
        Thread page = new Thread(() -> {
            try {
                result.set(bridge.captureScreen(token, 80));
            } catch (Throwable t) {
                result.set(t);
            }
        });
        page.start();
        while (page.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            page.join(10);
        }
        assertTrue(String.valueOf(result.get()), result.get() instanceof String);
        JsonObject capture = json((String) result.get());
        byte[] jpeg = Base64.decode(JsonElementKt.getJsonPrimitive(capture.get("data")).getContent(), 0);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(decor.getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals(String.valueOf(decor.getHeight()), capture.get("height").toString());
    }

    @Test
    public void reloadAndRebuildIntents() {
        bridge.setStage(token, 1);
        bridge.showOffline(token);
        controller.newIntent(new Intent("com.beldeno.player.action.RELOAD"));
        assertEquals(PLAYER, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(2, activity.loadStage);
        WebView before = activity.webView;
        controller.newIntent(new Intent("com.beldeno.player.action.REBUILD"));
        assertNotEquals(before, activity.webView);
        assertEquals(PLAYER, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void aLoadWithNoFinishShowsOfflineAfter15Seconds() {
        // The timeout was posted while the activity came up, a few milliseconds before this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
        assertEquals(PLAYER, shadowOf(activity.webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(OFFLINE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void aFinishedLoadStaysOnThePlayer() {
        bridge.loadFinished(token);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(PLAYER, shadowOf(activity.webView).getLastLoadedUrl());
    }
}
