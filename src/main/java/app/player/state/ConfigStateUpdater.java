/*
 * Applies one of two updates to a RuntimeState, chosen by mode. Mode 0 passes value into the
 * copy's integer argument. Any other mode compares value with the recorded restart attempt's pid
 * and rewrites the state through copy only when they differ.
 */
package app.player.state;

import app.exit.RuntimeState;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ConfigStateUpdater implements Function1 {

  public final int mode;
  public final int value;

  /**
   * Arguments come as value then mode, the reverse of the field order, so callers must not swap
   * them.
   */
  public ConfigStateUpdater(int value, int mode) {
    this.mode = mode;
    this.value = value;
  }

  @Override
  public final Object invoke(Object input) {
    switch (mode) {
      case 0:
        {
          final RuntimeState state = (RuntimeState) input;
          Intrinsics.checkNotNullParameter(state, "it");
          return RuntimeState.copy(
                  state, null, null, value, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
                  false, 0, 0L, 0L, null, null, 8388603);
        }
      default:
        {
          final RuntimeState state = (RuntimeState) input;
          Intrinsics.checkNotNullParameter(state, "it");
          // Clears a restart attempt that was recorded by another process.
          if (state.restartAttemptAt == 0L || state.restartAttemptPid == value) {
            return state;
          } else {
            return RuntimeState.copy(
                    state, null, null, 0, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
                    false, 0, 0L, 0L, null, null, 7225343);
          }
        }
    }
  }
}
