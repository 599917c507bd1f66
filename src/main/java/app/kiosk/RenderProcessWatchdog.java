/*
 * Keeps, in the activity's unresponsiveSince field, the elapsedRealtime at which the renderer first
 * became unresponsive. Each unresponsive callback compares the current time with that start. The
 * first callback records the start, later ones under 30 seconds only wait, and the first one at or
 * past 30 seconds clears the start and terminates the renderer. A responsive callback clears the
 * start, so the next stall begins a fresh wait.
 */
package app.kiosk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import androidx.webkit.WebViewRenderProcess;
import androidx.webkit.WebViewRenderProcessClient;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import app.events.EventLogger;
import recovery.RecoveryPhase;

import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;

/** Ends the WebView renderer once it has stayed unresponsive for 30 seconds. */
public final class RenderProcessWatchdog extends WebViewRenderProcessClient {

  public final KioskActivity activity;

  public RenderProcessWatchdog(KioskActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) {
    Intrinsics.checkNotNullParameter(view, "view");
    Log.i("KioskActivity", "renderer responsive again");
    this.activity.unresponsiveSince = null;
  }

  @Override
  public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) {
    Intrinsics.checkNotNullParameter(view, "view");
    final KioskActivity activity = this.activity;
    Intrinsics.checkNotNullParameter(activity, "context");
    final Context applicationContext = activity.getApplicationContext();
    PlayerApp app;
    if (applicationContext instanceof PlayerApp) {
      app = (PlayerApp) applicationContext;
    } else {
      app = null;
    }
    final EventLogger eventLogger;
    if (app != null) {
      if (!app.eventLogReady) {
        app = null;
      }
      if (app != null) {
        eventLogger = app.getEventLog();
      } else {
        eventLogger = null;
      }
    } else {
      eventLogger = null;
    }

    // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so setting the
    // clock neither shortens nor extends the wait.
    final long now = SystemClock.elapsedRealtime();
    Long unresponsiveSince = activity.unresponsiveSince;
    // A start time later than now is stale and starts a new wait.
    if (unresponsiveSince == null || unresponsiveSince.longValue() > now) {
      unresponsiveSince = null;
    }
    final RecoveryPhase phase;
    if (unresponsiveSince == null) {
      activity.unresponsiveSince = now;
      phase = RecoveryPhase.STARTED;
    } else if (now - unresponsiveSince < 30000L) {
      phase = RecoveryPhase.WAITING;
    } else {
      // The start is cleared before terminating, so any later unresponsive report begins a new 30
      // second wait.
      activity.unresponsiveSince = null;
      phase = RecoveryPhase.TERMINATE;
    }

    // STARTED logs the start of the wait, WAITING stays silent while waiting, and TERMINATE
    // terminates.
    switch (phase) {
      case STARTED:
        Log.w("KioskActivity", "renderer unresponsive; waiting before ending it");
        if (eventLogger != null) {
          eventLogger.log("renderer", "unresponsive; waiting up to 30s");
        }
        break;
      case WAITING:
        break;
      case TERMINATE:
        Log.w("KioskActivity", "renderer unresponsive for 30s; terminating it");
        if (eventLogger != null) {
          eventLogger.log("renderer", "unresponsive for 30s; ended it");
        }
        // A null renderer skips termination even though the start was already cleared.
        if (renderer != null) {
          renderer.terminate();
        }
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }
  }
}
