/*
 * Records in the event log what followed when the main thread was found stuck for stuckSeconds
 * seconds. Kind 0 notes that no restart was made because the right or budget was missing, and any
 * other kind notes that a restart is under way. Neither branch restarts anything itself. The event
 * log is only used from an initialized PlayerApp.
 */
package app.kiosk;

import android.content.Context;

import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;

import app.events.EventLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StuckMainThreadNotifier implements Function0 {
  /**
   * 0 selects the left-as-is message; every other value selects the restarting message.
   */
  public final int kind;
  public final KioskActivity activity;
  /**
   * Only used in the message text, printed as a plain number of seconds.
   */
  public final long stuckSeconds;

  public StuckMainThreadNotifier(final KioskActivity activity, final long stuckSeconds, final int kind) {
    this.kind = kind;
    this.activity = activity;
    this.stuckSeconds = stuckSeconds;
  }

  // Returns null when no event log is available to record the report.
  @Override
  public final Object invoke() {
    Unit result = Unit.INSTANCE;
    final long stuckSeconds = this.stuckSeconds;
    final Context context = this.activity;
    switch (this.kind) {
      case 0: {
        final Context applicationContext = context.getApplicationContext();
        PlayerApp application;
        if (applicationContext instanceof PlayerApp) {
          application = (PlayerApp)applicationContext;
        }
        else {
          application = null;
        }
        EventLogger events = null;
        if (application != null) {
          // An application that exists but is not yet initialized is treated like a missing one,
          // so no log entry is written.
          if (!application.eventLogReady) {
            application = null;
          }
          if (application != null) {
            events = application.getEventLog();
          }
        }
        if (events != null) {
          events.log("restart", "main thread stuck for " + stuckSeconds + "s; no right or budget to restart, left as is");
        }
        else {
          result = null;
        }
        return result;
      }
      default: {
        final Context applicationContext = context.getApplicationContext();
        PlayerApp application;
        if (applicationContext instanceof PlayerApp) {
          application = (PlayerApp)applicationContext;
        }
        else {
          application = null;
        }
        EventLogger events = null;
        if (application != null) {
          if (!application.eventLogReady) {
            application = null;
          }
          if (application != null) {
            events = application.getEventLog();
          }
        }
        if (events != null) {
          // Example: stuckSeconds 45 logs "main thread stuck for 45s: restarting".
          events.log("restart", "main thread stuck for " + stuckSeconds + "s: restarting");
        }
        else {
          result = null;
        }
        return result;
      }
    }
  }
}
