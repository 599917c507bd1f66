/*
 * Holds process-wide guard state in static atomics that any thread can read or update without
 * locking, and takes time from clockSource, which is volatile and can be reassigned. isHealthy
 * needs enabledFlag set, disabled clear and isStalled false.
 */
package app.watchdog;

import E0.l_2;

import app.exit.RuntimeStateStore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ProcessGuard {

    public static volatile l_2 clockSource = new l_2(9);
    public static final AtomicReference mode = new AtomicReference(GuardMode.OFF);
    public static final AtomicBoolean active = new AtomicBoolean(false);
    public static final AtomicBoolean disabled = new AtomicBoolean(false);
    public static final AtomicBoolean enabledFlag = new AtomicBoolean(true);
    public static final AtomicBoolean suspended = new AtomicBoolean(false);
    public static final AtomicLong deadlineMs = new AtomicLong(0);
    public static final AtomicLong lastSeenMs = new AtomicLong(0);
    public static final AtomicLong lastBeatMs = new AtomicLong(-1);
    public static final AtomicLong startedMs = new AtomicLong(0);
    public static volatile RuntimeStateStore exitInfo;

    public static boolean isHealthy() {
        return enabledFlag.get() && !disabled.get() && !isStalled();
    }

    // Holds the guard back for the next three minutes.
    public static void extendDeadline() {
        deadlineMs.set(((Number) clockSource.b()).longValue() + 180000);
    }

    public static boolean isStalled() {
        // Reads the clock twice and is true while now is before deadlineMs or before lastSeenMs;
        // example: right after extendDeadline sets deadlineMs to now + 180000, this stays true and
        // isHealthy stays false until the clock passes that value.
        return ((Number) clockSource.b()).longValue() < deadlineMs.get() || ((Number) clockSource.b()).longValue() < lastSeenMs.get();
    }
}
