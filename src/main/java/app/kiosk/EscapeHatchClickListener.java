/*
 * Handles the escape-hatch dialog button. It looks up an event logger only when the application
 * context is a PlayerApp with logging enabled, and if found records an "escape" event. It then
 * runs KioskAction 5 whether or not anything was logged.
 */
package app.kiosk;

import android.content.Context;
import android.content.DialogInterface;

import app.events.EventLogger;

import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;

public final class EscapeHatchClickListener implements DialogInterface.OnClickListener {

  public final KioskActivity activity;

  public EscapeHatchClickListener(KioskActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    final KioskActivity kioskActivity = activity;
    final Context applicationContext = kioskActivity.getApplicationContext();
    EventLogger eventLogger = null;
    PlayerApp app;
    if (applicationContext instanceof PlayerApp) {
      app = (PlayerApp) applicationContext;
    } else {
      app = null;
    }
    if (app != null) {
      // With logging disabled, eventLogger stays null, so no event is recorded but the action
      // still runs.
      if (!app.eventLogReady) {
        app = null;
      }
      if (app != null) {
        eventLogger = app.getEventLog();
      }
    }

    if (eventLogger != null) {
      eventLogger.log("escape", "escape hatch used — player closed until the next boot");
    }
    // runOnUiThread runs the action at once when already on the UI thread and otherwise posts it.
    final Runnable action = new KioskAction(kioskActivity, 5);
    kioskActivity.runOnUiThread(action);
  }
}
