/*
 * Static counters and markers shared across threads through atomics, with a volatile clockSource
 * that can be reassigned; lastBeat starts at -1 rather than 0.
 */
package app.exit;

import E0.l_2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ExitRecords {

    public static volatile l_2 clockSource = new l_2(10);
    public static final AtomicLong firstCount = new AtomicLong(0);
    public static final AtomicLong secondCount = new AtomicLong(0);
    public static final AtomicLong lastTimestamp = new AtomicLong(0);
    public static final AtomicReference lastExit = new AtomicReference(null);
    public static final AtomicBoolean flagged = new AtomicBoolean(false);
    public static final AtomicLong lastBeat = new AtomicLong(-1);
    public static final AtomicLong restarts = new AtomicLong(0);
    public static final AtomicInteger failures = new AtomicInteger(0);

    /**
     * reset clears the counters and lastExit but leaves lastTimestamp, flagged and clockSource
     * untouched, and it restores lastBeat to -1.
     */
    public static void reset() {
        firstCount.set(0L);
        secondCount.set(0L);
        lastExit.set(null);
        lastBeat.set(-1L);
        restarts.set(0L);
        failures.set(0);
    }
}
