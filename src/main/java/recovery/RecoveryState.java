/*
 * Holds the two watched views and the counters a recovery run reads and updates. ResumeTask writes
 * nextDelayMs here.
 */
package recovery;

import android.os.SystemClock;

import app.kiosk.RenderProcessWatchdog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RecoveryState {
	public final RenderProcessWatchdog primaryView;
	public final RenderProcessWatchdog secondaryView;
	public final Function2<Runnable, Long, Unit> scheduler;
	public final Function0<Long> rebuildPolicy;

	public int attempt;
	public int recentCount;
	public long windowStartMs;
	public long nextDelayMs;

    public RecoveryState(RenderProcessWatchdog primaryView, RenderProcessWatchdog secondaryView) {
		// Variant 0 schedules work by posting a runnable to the main thread after a delay.
		DispatchFunction scheduler = new DispatchFunction(0);
		// rebuildPolicy supplies the delay ResumeTask copies into nextDelayMs.
		// It is the elapsed-realtime clock.
		Function0<Long> rebuildPolicy = SystemClock::elapsedRealtime;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.scheduler = scheduler;
        this.rebuildPolicy = rebuildPolicy;
        // Starts at -1, while the other counters start at 0.
        attempt = -1;
    }
}
