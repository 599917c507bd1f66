/*
 * Refreshes the recovery state's next delay and reloads the primary view's page.
 */
package recovery;

import com.beldeno.player.KioskActivity;

/** Records the current time in the recovery state and reloads the primary view's page. */
public final class ResumeTask implements Runnable {

		public final int variant;
		public final RecoveryState state;

		public ResumeTask(RecoveryState state, int variant) {
			this.variant = variant;
			this.state = state;
		}

			@Override
            public void run() {
		 		RecoveryState state = this.state;
		 		// Both branches run the same steps, so variant does not change behavior.
		 		switch (variant) {
		 			case 0:
		 				{
		 					// lastAttemptAt is taken from clock before the reload starts, so
		 					// it already holds the new value during the reload.
		 					state.lastAttemptAt = state.clock.invoke();

		 					KioskActivity activity = state.pageHost.activity;
		 					// Passing false is the same in both branches.
		 					activity.reloadPage(false);
		 					return;
		 				}
		 			default:
		 				{
		 					state.lastAttemptAt = state.clock.invoke();

		 					KioskActivity activity = state.pageHost.activity;
		 					activity.reloadPage(false);
		 					return;
		 				}
		 		}
            }
	}
