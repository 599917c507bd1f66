package com.beldeno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.events.EventLoggerKt;
import app.exit.RuntimeState;
import app.exit.RuntimeStateStore;
import app.kiosk.KioskTask;
import app.watchdog.ProcessGuard;
import com.beldeno.player.boot.HeartbeatReceiver;
import com.beldeno.player.boot.PackageReplacedReceiver;
import com.beldeno.player.boot.WatchdogService;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

/** The app, its state, the watchdog service and the receivers. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private PlayerApp app;

    @Before
    public void fresh() {
        Kiosk.resetStatics();
        app = Kiosk.app();
    }

    private File marker() {
        return new File(app.getFilesDir(), "recovery-off");
    }

    private Intent startedService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void anUncaughtExceptionIsRecordedThenReachesThePreviousHandler() throws Exception {
        AtomicReference<Throwable> previous = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.set(error));
        app.onCreate();
        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, previous.get());
        RuntimeState state = new RuntimeStateStore(new File(app.getFilesDir(), "runtime.json")).load();
        assertEquals("java.lang.IllegalStateException: boom", state.lastCrash);
        assertEquals(1, state.recentCrashes.size());
        assertEquals(PlayerApp.buildCode, state.crashVersionCode);
        KioskActivity activity = Kiosk.launch().get();
        String info = (String) new KioskTask(activity, 6).invoke();
        assertTrue(info, info.contains("\"lastCrash\":\"java.lang.IllegalStateException: boom\""));
    }

    @Test
    public void runtimeJsonKeepsEveryField() {
        RuntimeState full = new RuntimeState("stopped", "hard", 3, true, 42L, true, true, 7, true, "crash", 11L,
                Arrays.asList(1L, 2L), 199, 13L, 14L, 15L, 16, true, 200, 19L, 20L, Arrays.asList(21L), "reason");
        File file = new File(app.getFilesDir(), "state-test.json");
        new RuntimeStateStore(file).update(it -> full);
        assertEquals(full, new RuntimeStateStore(file).load());
        assertEquals(new RuntimeState(), new RuntimeStateStore(new File(app.getFilesDir(), "absent.json")).load());
    }

    @Test
    public void exitReasonsOfEarlierRunsAreRecordedOnce() {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ShadowActivityManager shadow = shadowOf(manager);
        shadow.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(5_000L).setDescription("input dispatching timed out").build());
        app.onCreate();
        RuntimeState state = app.runtimeStore.load();
        assertEquals("exit: 6 input dispatching timed out", state.lastCrash);
        assertEquals(5_000L, state.exitInfoSeenAt);
        app.runtimeStore.update(it -> RuntimeState.copy(it, null, null, 0, false, 0L, false, 0, false, null, 0L,
                null, 0L, 0L, 0L, 0, false, 0, 0L, 0L, null, null, 0x7FFDFF));
        app.onCreate();
        assertNull("an exit already seen is not recorded again", app.runtimeStore.load().lastCrash);
    }

    @Test
    public void aLockModeLeftByAnEarlierRunIsLiftedAtTheNextStart() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String stored : new String[]{"soft", "off"}) {
            new RuntimeStateStore(new File(app.getFilesDir(), "runtime.json")).update(it -> RuntimeState.copy(it, null,
                    stored, 0, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0, false, 0, 0L, 0L, null, null,
                    0x7FFFFD));
            app.onCreate();
            Robolectric.buildActivity(KioskActivity.class, launch).setup();
            assertEquals("off", app.runtimeStore.load().kioskMode);
            String events = EventLoggerKt.snapshot(app.eventLog).toString();
            assertEquals(stored, !stored.equals("off"), events.contains("lifted a lock left by an older version"));
        }
    }

    @Test
    public void theServiceTickBringsTheKioskBackUnlessRecoveryIsOff() {
        Robolectric.buildService(WatchdogService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProcessGuard.active.get());
        assertEquals(KioskActivity.class.getName(), Kiosk.nextStarted().getComponent().getClassName());

        ProcessGuard.activityAlive.set(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertNull("an alive activity is left alone", Kiosk.nextStarted());

        ProcessGuard.activityAlive.set(false);
        kotlin.io.FilesKt.writeText(marker(), "off\n", kotlin.text.Charsets.UTF_8);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertNull(Kiosk.nextStarted());
    }

    @Test
    public void theHeartbeatReceiverStartsTheServiceUnlessRecoveryIsOffAndNotForced() {
        new HeartbeatReceiver().onReceive(app, new Intent());
        assertEquals(WatchdogService.class.getName(), startedService().getComponent().getClassName());
        kotlin.io.FilesKt.writeText(marker(), "off\n", kotlin.text.Charsets.UTF_8);
        new HeartbeatReceiver().onReceive(app, new Intent());
        assertNull(startedService());
        ProcessGuard.forceRecovery.set(true);
        new HeartbeatReceiver().onReceive(app, new Intent());
        assertEquals(WatchdogService.class.getName(), startedService().getComponent().getClassName());
    }

    @Test
    public void thePackageReplacedReceiverStartsTheServiceOnlyForItsAction() {
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedService());
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(WatchdogService.class.getName(), startedService().getComponent().getClassName());
        kotlin.io.FilesKt.writeText(marker(), "off\n", kotlin.text.Charsets.UTF_8);
        ProcessGuard.forceRecovery.set(true);
        new PackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse("no forced start here", startedService() != null);
    }
}
