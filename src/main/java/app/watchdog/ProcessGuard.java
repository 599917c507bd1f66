/*
 * Holds process-wide guard state in static atomics that any thread can read or update without
 * locking, and takes time from clockSource, which is volatile and can be reassigned. isHealthy
 * needs enabledFlag set, disabled clear and isStalled false.
 */
package app.watchdog;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

import app.exit.RuntimeStateStore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ProcessGuard {

    // Elapsed realtime, so changes of the wall clock neither shorten nor extend the marks.
    public static volatile Function0<Long> clockSource = SystemClock::elapsedRealtime;
    public static final AtomicReference mode = new AtomicReference(GuardMode.OFF);
    public static final AtomicBoolean active = new AtomicBoolean(false);
    public static final AtomicBoolean disabled = new AtomicBoolean(false);
    public static final AtomicBoolean enabledFlag = new AtomicBoolean(true);
    public static final AtomicBoolean suspended = new AtomicBoolean(false);
    public static final AtomicLong deadlineMs = new AtomicLong(0);
    public static final AtomicLong installDeadlineMs = new AtomicLong(0);
    public static final AtomicLong lastBeatMs = new AtomicLong(-1);
    public static final AtomicLong startedMs = new AtomicLong(0);
    public static volatile RuntimeStateStore runtimeStore;
    // Set while a KioskActivity of this process exists, and once one was ever created.
    public static final AtomicBoolean activityAlive = new AtomicBoolean(false);
    public static final AtomicBoolean kioskStarted = new AtomicBoolean(false);
    public static final AtomicBoolean resumed = new AtomicBoolean(false);
    // Set while a relaunch or restart is on its way, so the supervisor does not start a second one.
    public static final AtomicBoolean restartPending = new AtomicBoolean(false);
    // Lets HeartbeatReceiver start the watchdog even with the recovery-off marker present.
    public static final AtomicBoolean forceRecovery = new AtomicBoolean(false);
    // When the offline page was last shown (clockSource) and at which page load count.
    public static final AtomicLong offlineSinceMs = new AtomicLong(0);
    public static final AtomicLong offlineAtLoad = new AtomicLong(0);

    public static boolean isHealthy() {
        return enabledFlag.get() && !disabled.get() && !isStalled();
    }

    // Holds the guard back for the next three minutes.
    public static void extendDeadline() {
        deadlineMs.set(clockSource.invoke() + 180000);
    }

    public static boolean isStalled() {
        // Reads the clock twice and is true while now is before deadlineMs or before
        // installDeadlineMs; example: right after extendDeadline sets deadlineMs to now + 180000,
        // this stays true and isHealthy stays false until the clock passes that value.
        return clockSource.invoke() < deadlineMs.get() || clockSource.invoke() < installDeadlineMs.get();
    }
}
