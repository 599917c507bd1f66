/*
 * Runs one of two checks against an UpdateController, always inside owner.lock so the pending
 * flag, upToDate and the stored state change together. Mode 0 consumes the pending flag and may
 * mark the state unhealthy. The other mode confirms the version and drops whatever the owner's
 * handler still has queued.
 */
package app.installer;

import com.beldeno.player.PlayerApp;

// Mode 0 checks the health of a pending version once the shell runs it;
// any other mode confirms the version as up to date.
public final class UpdateCheckTask implements Runnable {

    public UpdateCheckTask(UpdateController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        if (mode == 0) {
            synchronized (owner.lock) {
                if (!owner.pending) return;
                owner.pending = false;
                // Once the other mode has set upToDate, a later mode-0 run stops here, having
                // already cleared pending.
                if (owner.upToDate.get()) return;
                UpdaterState state = owner.stateHolder.load();
                if (!UpdateChecks.matchesVersion(
                        state, "0.2.0")) {
                    return;
                }
                // Example: with checking false, postUpdateAttempts of 3 marks the state unhealthy,
                // while 2 leaves it alone.
                if (owner.checking.get()
                        || state.postUpdateAttempts >= 3) {
                    owner.markUnhealthy(state);
                }
            }
        } else {
            synchronized (owner.lock) {
                owner.upToDate.set(true);
                owner.pending = false;
                owner.handler.removeCallbacksAndMessages(null);
                UpdaterState state = owner.stateHolder.load();
                if (UpdateChecks.matchesVersion(
                        state, "0.2.0")) {
                    owner.stateHolder.save(UpdaterState.copy(state, null, "up-to-date",
                            null, PlayerApp.buildCode, null, 0, 0, null, null, 0, null, 0, 0, null, 16336));
                }
            }
        }
    }

    public final int mode;
    public final UpdateController owner;
}
