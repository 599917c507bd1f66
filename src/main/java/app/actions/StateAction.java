/*
 * Applies one of three runtime-state updates, chosen by kind. Kind 4 counts a recovery restart,
 * kind 5 marks that page recovery has used its activity relaunch, and kind 7 records a self-restart
 * with its reason: the time joins the self-restart times of the last hour, and the attempt's time,
 * boot and process are kept until the player comes back.
 */
package app.actions;

import android.os.SystemClock;

import app.exit.RuntimeState;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class StateAction implements Function1 {
  public final int kind;
  public final String reason;

  public StateAction(final int kind) {
    this(kind, null);
  }

  public StateAction(final int kind, final String reason) {
    this.kind = kind;
    this.reason = reason;
  }

  @Override
  public final Object invoke(final Object value) {
    final RuntimeState state = (RuntimeState) value;
    Intrinsics.checkNotNullParameter(state, "it");
    switch (this.kind) {
      case 4:
        return RuntimeState.copy(state, null, null, 0, false, 0L, false, state.recoveries + 1, false, null, 0L, null,
            0L, 0L, 0L, 0, false, 0, 0L, 0L, null, null, 0x7FFF7F);
      case 5:
        return RuntimeState.copy(state, null, null, 0, true, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
            false, 0, 0L, 0L, null, null, 0x7FFFF7);
      default: {
        final long now = System.currentTimeMillis();
        // Boot time in seconds, as StateTransform compares it.
        final long bootSeconds = (now - SystemClock.elapsedRealtime()) / 1000L;
        final List<Long> restarts = new ArrayList<>();
        for (final Object time : state.selfRestarts) {
          final long at = ((Number) time).longValue();
          if (at <= now && now - at < 3600000L) {
            restarts.add(at);
          }
        }
        restarts.add(now);
        // Clears bits 14, 15, 16, 20, 21 and 22: the attempt's time, boot, pid and shown time, the
        // restart times and the reason the next start reads.
        return RuntimeState.copy(state, null, null, 0, false, 0L, false, 0, false, null, 0L, null, 0L, now,
            bootSeconds, android.os.Process.myPid(), false, 0, 0L, 0L, restarts, this.reason, 0x0E3FFF);
      }
    }
  }
}
