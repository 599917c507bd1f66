/*
 * Builds the updated recent-crash list for a RuntimeState. Older times are filtered to the last
 * ten minutes, now is added, and only the 3 newest times are kept. The list is stored in the shared
 * holder's element field, and a copy is returned with the message cut to 300 characters, now, and
 * that list.
 */
package app.kiosk;

import app.exit.RuntimeState;

import com.beldeno.player.PlayerApp;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RecentTimesUpdater implements Function1 {

  public final Ref.ObjectRef holder;
  public final long now;
  public final String message;

  public RecentTimesUpdater(Ref.ObjectRef holder, long now, String message) {
    this.holder = holder;
    this.now = now;
    this.message = message;
  }

  @Override
  public final Object invoke(Object value) {
    final RuntimeState state = (RuntimeState) value;
    Intrinsics.checkNotNullParameter(state, "it");
    final Iterable times;
    // Earlier crash times are reused only when crashVersionCode is this build's; any other value starts
    // from an empty list instead.
    if (state.crashVersionCode == PlayerApp.buildCode) {
      times = state.recentCrashes;
    } else {
      times = CollectionsKt.emptyList();
    }

    Intrinsics.checkNotNullParameter(times, "times");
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

    final List updated = CollectionsKt.takeLast(CollectionsKt.plus(recent, this.now), 3);
    final Ref.ObjectRef holder = this.holder;
    // Writing holder.element lets the caller read the same list after this function has run.
    holder.element = updated;
    return RuntimeState.copy(
            state, null, null, 0, false, 0L, false, 0, false, StringsKt.take(message, 300), this.now,
            (List) holder.element, 0L, 0L, 0L, 0, false, 0, 0L, 0L, null, null, 8380927);
  }
}
