/*
 * Runs later with the token that was current when it was posted. It clears the activity's
 * pending-load value only while that value still equals the token, so a newer token is left in
 * place. interrupted is reset on every run.
 */
package app.kiosk;

import com.beldeno.player.KioskActivity;

import java.util.concurrent.atomic.AtomicLong;

public final class PendingFlagReset implements Runnable {

  public final KioskActivity activity;
  public final long token;

  public PendingFlagReset(KioskActivity activity, long token) {
    this.activity = activity;
    this.token = token;
  }

  @Override
  public final void run() {
    final KioskActivity kioskActivity = activity;
    final long expected = token;
    final AtomicLong pending = kioskActivity.pingSentAt;
    pending.compareAndSet(expected, 0L);
    kioskActivity.interrupted = false;
  }
}
