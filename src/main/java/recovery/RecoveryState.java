/*
 * Holds the two watched views and the counters a recovery run reads and updates. ResumeTask writes
 * nextDelayMs here.
 */
package recovery;

import E0.l_2;

import app.kiosk.RenderProcessWatchdog;

import q0.a_2;
import q0.p_2;

public final class RecoveryState {
	public final RenderProcessWatchdog primaryView;
	public final RenderProcessWatchdog secondaryView;
	public final p_2 scheduler;
	public final a_2 rebuildPolicy;

	public int attempt;
	public int recentCount;
	public long windowStartMs;
	public long nextDelayMs;

    public RecoveryState(RenderProcessWatchdog primaryView, RenderProcessWatchdog secondaryView) {
		// Variant 0 schedules work by posting a runnable to the main thread after a delay.
		DispatchFunction scheduler = new DispatchFunction(0);
		// rebuildPolicy supplies the delay ResumeTask copies into nextDelayMs.
		l_2 rebuildPolicy = new l_2(13);
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.scheduler = scheduler;
        this.rebuildPolicy = rebuildPolicy;
        // Starts at -1, while the other counters start at 0.
        attempt = -1;
    }
}
