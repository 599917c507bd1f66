/*
 * The page-recovery ladder's state: the activity's hosts, the main-thread scheduler and the
 * elapsed-realtime clock, the current rung, the rung the page last loaded at, when the display
 * last came on and when the last recovery step or page load began. ResumeTask writes lastAttemptAt
 * here.
 */
package recovery;

import android.os.SystemClock;

import app.kiosk.RenderProcessWatchdog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RecoveryState {
	public final RenderProcessWatchdog pageHost;
	public final RenderProcessWatchdog appHost;
	public final Function2<Runnable, Long, Unit> scheduler;
	public final Function0<Long> clock;

	public int loadedRung;
	public int rung;
	public long resumedAt;
	public long lastAttemptAt;

    public RecoveryState(RenderProcessWatchdog pageHost, RenderProcessWatchdog appHost) {
		// Variant 0 schedules work by posting a runnable to the main thread after a delay.
		DispatchFunction scheduler = new DispatchFunction(0);
		// clock supplies the time ResumeTask copies into lastAttemptAt.
		// It is the elapsed-realtime clock.
		Function0<Long> clock = SystemClock::elapsedRealtime;
        this.pageHost = pageHost;
        this.appHost = appHost;
        this.scheduler = scheduler;
        this.clock = clock;
        // Starts at -1, while the other counters start at 0.
        loadedRung = -1;
    }
}
