/*
 * Builds an exit message from "exit: " followed by code and detail, passes it through v0.h.m0 with
 * 300, and returns a RuntimeState copy carrying that message and the ExitInfo timestamp.
 */
package app.kiosk;

import app.exit.ExitInfo;
import app.exit.RuntimeState;

import com.beldeno.player.PlayerApp;

import q0.l_2;

public final class ExitStateUpdater implements l_2 {

  public final String code;
  public final String detail;
  public final ExitInfo source;

  public ExitStateUpdater(String code, String detail, ExitInfo source) {
    this.code = code;
    this.detail = detail;
    this.source = source;
  }

  @Override
  public final Object e(Object value) {
    final RuntimeState state = (RuntimeState) value;
    final int buildCode = PlayerApp.buildCode;
    r0.l_2.e(state, "it");
    final StringBuilder builder = new StringBuilder("exit: ");
    builder.append(code);
    // detail is appended straight after code with no separator. For example, code "9" and detail "
    // killed" give "exit: 9 killed".
    builder.append(detail);
    final String message = v0.h.m0(300, builder.toString());
    return RuntimeState.copy(
            state, null, null, 0, false, 0L, false, 0, false, message, source.timestamp, null, 0L, 0L, 0L,
            0, false, 0, 0L, 0L, null, null, 8387071);
  }
}
