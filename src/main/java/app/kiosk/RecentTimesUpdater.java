/*
 * Builds the updated recent-crash list for a RuntimeState. Older times are filtered to the last
 * ten minutes, now is added through g0.g_2.e0, and the list is passed with 3 through g0.g_2.f0.
 * The list is stored in the shared holder's b field, and a copy is returned with the message
 * passed through v0.h.m0 with 300, now, and that list.
 */
package app.kiosk;

import app.exit.RuntimeState;

import com.beldeno.player.PlayerApp;

import q0.l_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RecentTimesUpdater implements l_2 {

  public final r0.p_2 holder;
  public final long now;
  public final String message;

  public RecentTimesUpdater(r0.p_2 holder, long now, String message) {
    this.holder = holder;
    this.now = now;
    this.message = message;
  }

  @Override
  public final Object e(Object value) {
    final RuntimeState state = (RuntimeState) value;
    final int buildCode = PlayerApp.buildCode;
    r0.l_2.e(state, "it");
    final Iterable times;
    // Earlier crash times are reused only when crashVersionCode is 200; any other value starts
    // from g0.o_2.a instead.
    if (state.crashVersionCode == 200) {
      times = state.recentCrashes;
    } else {
      times = g0.o_2.a;
    }

    r0.l_2.e(times, "times");
    // Keep only crash times from the last ten minutes.
    final ArrayList recent = new ArrayList<>();
    final Iterator iterator = times.iterator();
    while (iterator.hasNext()) {
      final Object time = iterator.next();
      final long timeValue = ((Number) time).longValue();
      // Times later than now are dropped. For example, with now 1,000,000, 400,001 is kept (age
      // 599,999) but 400,000 is dropped (age exactly 600,000).
      if (timeValue <= this.now && this.now - timeValue < 600000L) {
        recent.add(time);
      }
    }

    final List updated = g0.g_2.f0(g0.g_2.e0(recent, this.now), 3);
    final r0.p_2 holder = this.holder;
    // Writing holder.b lets the caller read the same list after this function has run.
    holder.b = updated;
    return RuntimeState.copy(
            state, null, null, 0, false, 0L, false, 0, false, v0.h.m0(300, message), this.now,
            (List) holder.b, 0L, 0L, 0L, 0, false, 0, 0L, 0L, null, null, 8380927);
  }
}
