/*
 * Applies a web-contents debugging switch on whatever thread runs it; KioskCallback runs it on the UI
 * thread. The setting is process-wide for all WebViews. It is mirrored into the activity's
 * webDebuggingEnabled field and, for a PlayerApp, into the runtime state, then logged.
 */
package app.kiosk;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;

public final class WebDebugToggle implements Runnable {
  public final KioskActivity activity;
  public final boolean debugEnabled;

  public WebDebugToggle(final KioskActivity activity, final boolean debugEnabled) {
    this.activity = activity;
    this.debugEnabled = debugEnabled;
  }

  @Override
  public final void run() {
    final KioskActivity activity = this.activity;
    final boolean debugEnabled = this.debugEnabled;
    WebView.setWebContentsDebuggingEnabled(debugEnabled);
    activity.webDebuggingEnabled = debugEnabled;
    final Application application = activity.getApplication();
    final PlayerApp playerApp = application instanceof PlayerApp ? ((PlayerApp) application) : null;
    if (playerApp != null) {
      // Skipped for a non-PlayerApp; the activity field is still updated.
      playerApp.runtimeStore.update(new StateTransform(0, debugEnabled));
    }
    final StringBuilder message = new StringBuilder("web contents debugging ");
    String state;
    if (debugEnabled) {
      state = "enabled";
    }
    else {
      state = "disabled";
    }
    message.append(state);
    Log.i("KioskActivity", message.toString());
  }
}
