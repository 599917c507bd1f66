package app.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewRenderProcess;

import app.events.EventLoggerKt;
import app.exit.PageHeartbeat;
import app.exit.RuntimeState;
import app.watchdog.ProcessGuard;
import app.watchdog.Watchdog;
import com.beldeno.player.Kiosk;
import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;
import com.beldeno.player.boot.HeartbeatReceiver;
import com.beldeno.player.boot.WatchdogService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Load failures, renderer faults, page recovery, the main-thread watchdog and restarts. */
@RunWith(RobolectricTestRunner.class)
public class PageRecoveryTest {
    private static final String PLAYER = "https://player.example";
    private static final String OFFLINE = "file:///android_asset/offline.html";

    private PlayerApp app;
    private ActivityController<KioskActivity> kiosk;
    private KioskActivity activity;

    @Before
    public void start() {
        kiosk = Kiosk.launch();
        activity = kiosk.get();
        app = Kiosk.app();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String url() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private void mainFrameFails() {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(PLAYER); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
        client().onReceivedError(activity.webView, request, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    private void rendererGone(boolean crashed) {
        client().onRenderProcessGone(activity.webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crashed; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
    }

    private static void setState(PlayerApp app, List<Long> selfRestarts) {
        app.runtimeStore.update(it -> RuntimeState.copy(it, null, null, 0, false, 0L, false, 0, false, null, 0L, null,
                0L, 0L, 0L, 0, false, 0, 0L, 0L, selfRestarts, null, 0x5FFFFF));
    }

    @Test
    public void aMainFrameErrorGoesOfflineAndRetriesTwice() {
        mainFrameFails();
        assertEquals(OFFLINE, url());
        idle(1499);
        assertEquals(OFFLINE, url());
        idle(1);
        assertEquals(PLAYER, url());
        mainFrameFails();
        idle(3999);
        assertEquals(OFFLINE, url());
        idle(1);
        assertEquals(PLAYER, url());
        mainFrameFails();
        idle(60_000);
        assertEquals(OFFLINE, url());
    }

    @Test
    public void rendererCrashesRebuildAfterTheirDelaysAndThePastTheLimitOneRestarts() {
        WebView first = activity.webView;
        rendererGone(true);
        WebView second = activity.webView;
        assertNotEquals("the first death rebuilds at once", first, second);
        rendererGone(false);
        idle(1999);
        assertSame(second, activity.webView);
        idle(1);
        assertNotEquals(second, activity.webView);

        ShadowSettings.setCanDrawOverlays(true);
        try {
            rendererGone(true);
            idle(8000);
            rendererGone(true);
            fail("the fourth death within ten minutes restarts the process");
        } catch (Kiosk.ExitTrapped expected) {
            // Runtime.exit is where the restart ends the process.
        }
        assertEquals("renderer-crashed", app.runtimeStore.load().pendingBootReason);
        assertEquals(KioskActivity.class.getName(), Kiosk.nextStarted().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void anUnresponsiveRendererIsEndedAt30sAndNotBefore() {
        AtomicInteger terminated = new AtomicInteger();
        WebViewRenderProcess renderer = new WebViewRenderProcess() {
            @Override public boolean terminate() {
                terminated.incrementAndGet();
                return true;
            }
        };
        RenderProcessWatchdog watchdog = new RenderProcessWatchdog(activity);
        watchdog.onRenderProcessUnresponsive(activity.webView, renderer);
        idle(29_000);
        watchdog.onRenderProcessUnresponsive(activity.webView, renderer);
        assertEquals(0, terminated.get());
        idle(1_000);
        watchdog.onRenderProcessUnresponsive(activity.webView, renderer);
        assertEquals(1, terminated.get());
        // A responsive report clears the wait, so the next stall starts from zero.
        watchdog.onRenderProcessUnresponsive(activity.webView, renderer);
        watchdog.onRenderProcessResponsive(activity.webView, renderer);
        assertNull(activity.unresponsiveSince);
    }

    @Test
    public void withoutAHeartbeatEach90sClimbsOneRung() {
        idle(90_000);
        assertEquals(1, activity.getPageRecovery().rung);
        assertEquals(PLAYER, url());
        WebView before = activity.webView;
        idle(90_000);
        assertEquals(2, activity.getPageRecovery().rung);
        assertNotEquals("rung 2 rebuilds", before, activity.webView);
        idle(90_000);
        assertEquals(3, activity.getPageRecovery().rung);
        assertTrue("rung 3 relaunches the activity", activity.isDestroyed());
        KioskActivity fresh = kiosk.get();
        assertNotSame(activity, fresh);
        assertTrue(app.runtimeStore.load().pageRestartUsed);

        ShadowSettings.setCanDrawOverlays(true);
        try {
            // The fresh instance reloads and rebuilds; its rung 3, the relaunch already used, restarts.
            idle(3 * 90_000);
            fail("rung 4 restarts the app");
        } catch (Kiosk.ExitTrapped expected) {
            assertEquals(4, fresh.getPageRecovery().rung);
            assertEquals("page-recovery", app.runtimeStore.load().pendingBootReason);
        }
    }

    @Test
    public void afterARelaunchTheSupervisorLeavesTheNewInstanceAlone() {
        for (int rung = 1; rung <= 3; rung++) idle(90_000);
        assertEquals(3, activity.getPageRecovery().rung);
        // In a device's order: a started instance comes up before the finished one is destroyed.
        Intent started = Kiosk.nextStarted();
        if (started != null) Robolectric.buildActivity(KioskActivity.class, started).setup();
        if (!activity.isDestroyed()) kiosk.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();

        Robolectric.buildService(WatchdogService.class).create();
        idle(30_000);
        assertTrue(ProcessGuard.activityAlive.get());
        assertNull("the supervisor starts nothing", Kiosk.nextStarted());
        assertFalse(EventLoggerKt.snapshot(app.eventLog).toString().contains("brought it back"));
    }

    @Test
    public void aBeatAfterTheLastAttemptResetsTheRung() {
        idle(90_000);
        assertEquals(1, activity.getPageRecovery().rung);
        idle(5_000);
        PageHeartbeat.lastBeatAt.set(SystemClock.elapsedRealtime());
        idle(15_000);
        assertEquals(0, activity.getPageRecovery().rung);
    }

    @Test
    public void aMainThreadStuckFor60sArmsTheReturnAlarmAndRecordsIt() {
        ProcessGuard.active.set(true);
        ShadowSettings.setCanDrawOverlays(true);
        activity.pingSentAt.set(SystemClock.uptimeMillis() - 60_000);
        android.os.Handler here = new android.os.Handler(Looper.getMainLooper());
        new MainThreadWatchdog(activity, here, here).run();
        assertTrue(activity.mainThreadStuck);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(HeartbeatReceiver.class.getName(), alarm.getComponent().getClassName());
        assertEquals("main-thread-stuck", app.runtimeStore.load().pendingBootReason);
        assertEquals(KioskActivity.class.getName(), Kiosk.nextStarted().getComponent().getClassName());
    }

    @Test
    public void anAnsweredPingIsNotStuck() {
        ProcessGuard.active.set(true);
        activity.pingSentAt.set(SystemClock.uptimeMillis() - 59_999);
        android.os.Handler here = new android.os.Handler(Looper.getMainLooper());
        new MainThreadWatchdog(activity, here, here).run();
        assertFalse(activity.mainThreadStuck);
        assertNull(app.runtimeStore.load().pendingBootReason);
    }

    @Test
    public void shouldRecoverRefusesAfterFourSelfRestartsInTheLastHour() {
        long now = System.currentTimeMillis();
        List<Long> times = new ArrayList<>();
        times.add(now - 3_600_000L);
        times.add(now - 50 * 60_000L);
        times.add(now - 30 * 60_000L);
        times.add(now - 10 * 60_000L);
        setState(app, times);
        assertTrue("three inside the hour", Watchdog.shouldRecover(activity, false));
        times.add(now - 60_000L);
        setState(app, times);
        assertFalse(Watchdog.shouldRecover(activity, false));
    }

    @Test
    public void withoutTheOverlayRightARestartRebuildsInstead() {
        ShadowSettings.setCanDrawOverlays(false);
        WebView before = activity.webView;
        activity.restartActivity("test");
        assertNotEquals(before, activity.webView);
        assertNull(Kiosk.nextStarted());
    }
}
