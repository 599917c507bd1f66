/*
 * Runs later with the token that was current when it was posted. It clears the activity's
 * pingSentAt stamp only while that stamp still equals the token, so a newer token is left in
 * place. mainThreadStuck is reset on every run.
 */
package app.kiosk;

import com.beldeno.player.KioskActivity;

import java.util.concurrent.atomic.AtomicLong;

public final class PingAnswer implements Runnable {

  public final KioskActivity activity;
  public final long token;

  public PingAnswer(KioskActivity activity, long token) {
    this.activity = activity;
    this.token = token;
  }

  @Override
  public final void run() {
    final KioskActivity kioskActivity = activity;
    final long expected = token;
    final AtomicLong pending = kioskActivity.pingSentAt;
    pending.compareAndSet(expected, 0L);
    kioskActivity.mainThreadStuck = false;
  }
}
