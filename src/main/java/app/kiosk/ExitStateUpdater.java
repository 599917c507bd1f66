/*
 * Builds an exit message from "exit: " followed by code and detail, cuts it to its first 300
 * characters, and returns a RuntimeState copy carrying that message and the ExitInfo timestamp.
 */
package app.kiosk;

import app.exit.ExitInfo;
import app.exit.RuntimeState;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ExitStateUpdater implements Function1 {

  public final String code;
  public final String detail;
  public final ExitInfo source;

  public ExitStateUpdater(String code, String detail, ExitInfo source) {
    this.code = code;
    this.detail = detail;
    this.source = source;
  }

  @Override
  public final Object invoke(Object value) {
    final RuntimeState state = (RuntimeState) value;
    Intrinsics.checkNotNullParameter(state, "it");
    final StringBuilder builder = new StringBuilder("exit: ");
    builder.append(code);
    // detail is appended straight after code with no separator. For example, code "9" and detail "
    // killed" give "exit: 9 killed".
    builder.append(detail);
    final String message = StringsKt.take(builder.toString(), 300);
    return RuntimeState.copy(
            state, null, null, 0, false, 0L, false, 0, false, message, source.timestamp, null, 0L, 0L, 0L,
            0, false, 0, 0L, 0L, null, null, 8387071);
  }
}
