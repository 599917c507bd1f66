/*
 * Static counters and markers shared across threads through atomics, with a volatile clock that
 * can be reassigned; lastBeatAt starts at -1 rather than 0. The page's heartbeat lives here (what
 * the bridge reports and the page-recovery check reads), beside the newest exit record of an
 * earlier run.
 */
package app.exit;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class PageHeartbeat {

    // Elapsed realtime: the heartbeat stamps are compared with Process.getStartElapsedRealtime().
    public static volatile Function0<Long> clock = SystemClock::elapsedRealtime;
    public static final AtomicLong lastContentChangeAt = new AtomicLong(0);
    public static final AtomicLong lastPageEventAt = new AtomicLong(0);
    public static final AtomicLong contentInterval = new AtomicLong(0);
    public static final AtomicReference lastExit = new AtomicReference(null);
    public static final AtomicBoolean contentWatch = new AtomicBoolean(false);
    public static final AtomicLong lastBeatAt = new AtomicLong(-1);
    public static final AtomicLong beats = new AtomicLong(0);
    public static final AtomicInteger framelessBeats = new AtomicInteger(0);

    /**
     * reset clears the counters and lastExit but leaves contentInterval, contentWatch and clock
     * untouched, and it restores lastBeatAt to -1.
     */
    public static void reset() {
        lastContentChangeAt.set(0L);
        lastPageEventAt.set(0L);
        lastExit.set(null);
        lastBeatAt.set(-1L);
        beats.set(0L);
        framelessBeats.set(0);
    }
}
