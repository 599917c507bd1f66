package com.beldeno.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.exit.PageHeartbeat;
import app.watchdog.GuardMode;
import app.watchdog.ProcessGuard;
import app.watchdog.Watchdog;

import java.security.Permission;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Test support: the start as the launcher does it, with the process-wide statics fresh. */
public final class Kiosk {
    /** Thrown instead of ending the test JVM when the code calls Runtime.exit. */
    public static final class ExitTrapped extends SecurityException {
        public ExitTrapped(int status) {
            super("Runtime.exit(" + status + ")");
        }
    }

    private Kiosk() {
    }

    public static PlayerApp app() {
        return (PlayerApp) RuntimeEnvironment.getApplication();
    }

    /** KioskActivity through the launcher intent, after resetting what earlier tests left in the statics. */
    public static ActivityController<KioskActivity> launch() {
        resetStatics();
        // A device that has been up for a while, as the heartbeat's -1 start assumes.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        PlayerApp app = app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<KioskActivity> kiosk = Robolectric.buildActivity(KioskActivity.class, launch).setup();
        // Drops the notification-permission prompt, so tests see only the starts they cause.
        shadowOf(app).clearNextStartedActivities();
        return kiosk;
    }

    /** Puts back the process-wide statics that earlier tests in this JVM changed. */
    public static void resetStatics() {
        trapExit();
        ProcessGuard.suspended.set(false);
        ProcessGuard.enabledFlag.set(true);
        ProcessGuard.disabled.set(false);
        ProcessGuard.active.set(false);
        ProcessGuard.mode.set(GuardMode.OFF);
        ProcessGuard.deadlineMs.set(0);
        ProcessGuard.installDeadlineMs.set(0);
        ProcessGuard.forceRecovery.set(false);
        PageHeartbeat.reset();
        PageHeartbeat.contentWatch.set(false);
        PageHeartbeat.contentInterval.set(0);
        PageHeartbeat.lastExit.set(null);
        ProcessGuard.activityAlive.set(false);
        ProcessGuard.restartPending.set(false);
    }

    /** Makes the app's Runtime.exit throw ExitTrapped for the rest of the test run. */
    public static void trapExit() {
        if (System.getSecurityManager() != null) return;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Only the app's restart is stopped; the test runner still ends its JVM.
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().equals(Watchdog.class.getName())) throw new ExitTrapped(status);
                }
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
    }

    /** The intent of the next activity started through the application. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
