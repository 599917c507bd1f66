/*
 * Applies one of three updates to a RuntimeState, chosen by mode. Mode 0 passes the running flag
 * into a copy, and mode 1 writes a "running" or "stopped" status. Any other mode checks a recorded
 * restart attempt against the current time, the boot it belongs to and the current process, and
 * may rewrite or reset it. Every branch builds its result through RuntimeState.copy or
 * PlayerStateOps.resetRestartAttempt, so an instance can be handed over as a Function1 state function.
 */
package app.kiosk;

import android.os.SystemClock;

import app.exit.RuntimeState;
import app.state.PlayerStateOps;
import app.watchdog.ProcessGuard;

import com.beldeno.player.PlayerApp;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * mode picks the branch in invoke, and running is read by modes 0 and 1 and by the restart-attempt
 * branch.
 */
public final class StateTransform implements Function1 {

  public final int mode;
  public final boolean running;

  public StateTransform(int mode, boolean running) {
    this.mode = mode;
    this.running = running;
  }

  @Override
  public final Object invoke(Object value) {
    final boolean running = this.running;
    switch (mode) {
      case 0:
        {
          final RuntimeState state = (RuntimeState) value;
          Intrinsics.checkNotNullParameter(state, "it");
          return RuntimeState.copy(
                  state, null, null, 0, false, 0L, false, 0, this.running, null, 0L, null, 0L, 0L, 0L, 0,
                  false, 0, 0L, 0L, null, null, 8388351);
        }
      case 1:
        {
          final RuntimeState state = (RuntimeState) value;
          Intrinsics.checkNotNullParameter(state, "it");
          final String status = running ? "running" : "stopped";
          return RuntimeState.copy(
                  state, status, null, 0, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
                  false, 0, 0L, 0L, null, null, 8388606);
        }
      default:
        {
          RuntimeState state = (RuntimeState) value;
          Intrinsics.checkNotNullParameter(state, "state");
          final long now = System.currentTimeMillis();
          // Boot time in seconds, to tell whether a restart attempt belongs to this boot.
          final long bootSeconds = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L;
          final boolean guardActive = ProcessGuard.active.get();
          final int myPid = android.os.Process.myPid();
          // An unsafe-restart state whose attempt PlayerStateOps no longer counts as fresh is
          // first rewritten through copy, before the attempt fields are examined.
          if (state.restartUnsafe && !PlayerStateOps.isRestartAttemptFresh(state, now)) {
            state = RuntimeState.copy(
                    state, null, null, 0, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
                    false, 0, 0L, 0L, null, null, 7471103);
          }
          final long attemptAt = state.restartAttemptAt;
          if (attemptAt != 0L) {
            final int attemptPid = state.restartAttemptPid;
            // When the process guard is active, an attempt recorded under another pid is reset at
            // once, and the boot and age checks are skipped.
            if (guardActive && attemptPid != myPid) {
              state = PlayerStateOps.resetRestartAttempt(state);
            } else {
              final long elapsed = now - attemptAt;
              // Only an attempt from this boot with a non-negative age gets further checks. For
              // example, attemptAt 1,200,000 with now 1,000,000 gives an elapsed of -200,000,
              // which falls to the reset below.
              if (state.restartAttemptBoot == bootSeconds && elapsed >= 0L) {
                if (attemptPid == myPid) {
                  // An attempt made by this same process expires after five minutes (300000 ms).
                  if (elapsed >= 300000L) {
                    state = PlayerStateOps.resetRestartAttempt(state);
                  }
                } else {
                  final long shownAt = state.restartAttemptShownAt;
                  // Attempts from another process: when not running, a state that has a shown time
                  // is rewritten; when running, a shown time that is not in the future counts
                  // toward the 30 minute limit.
                  if (!running) {
                    if (shownAt != 0L) {
                      state = RuntimeState.copy(
                              state, null, null, 0, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
                              false, 0, 0L, 0L, null, null, 7340031);
                    }
                  } else if (shownAt != 0L && now >= shownAt) {
                    // The reset fires once 30 minutes have passed since the shown time. For
                    // example, shownAt 1,000,000 and now 2,800,000 differ by exactly 1,800,000, so
                    // the attempt is reset and the copy also carries true, this build's code and now.
                    if (now - shownAt >= 1800000L) {
                      state = RuntimeState.copy(
                              PlayerStateOps.resetRestartAttempt(state), null, null, 0, false, 0L, false, 0, false,
                              null, 0L, null, 0L, 0L, 0L, 0, true, PlayerApp.buildCode, now, 0L, null, null, 7471103);
                    }
                  } else {
                    // While running, a shown time of zero or one in the future leads to a copy
                    // that is passed now.
                    state = RuntimeState.copy(
                            state, null, null, 0, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
                            false, 0, 0L, now, null, null, 7340031);
                  }
                }
              } else {
                // Recorded during another boot or in the future.
                state = PlayerStateOps.resetRestartAttempt(state);
              }
            }
          }
          return state;
        }
    }
  }
}
