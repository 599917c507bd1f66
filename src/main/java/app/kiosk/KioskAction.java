/*
 * Runs one kiosk action chosen by the kind number. Kinds 0, 1, 4 and any unlisted kind rebuild the
 * WebView, and 2 reloads the page. Kind 3 clears the device settings and channel credentials, then
 * either restarts the app under recovery or wipes web data. Kind 5 exits the kiosk, 6 destroys the
 * WebView and clears storage and cookies, and 7 shows the escape dialog. KioskCallback posts kinds 2
 * and 4 after backoff delays, and kind 3 posts kind 6 to the UI thread.
 */
package app.kiosk;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;
import com.beldeno.player.boot.WatchdogService;

import app.bridge.DeviceSettings;
import app.bridge.ConfigState;
import app.exit.RuntimeStateStore;
import app.exit.ShellChannel;
import app.actions.StateAction;
import app.state.PlayerStateOps;
import app.watchdog.ProcessGuard;
import app.watchdog.Watchdog;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

public final class KioskAction implements Runnable {
  public final int kind;
  public final KioskActivity activity;

  public KioskAction(final KioskActivity activity, final int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    String s = null;
    switch (this.kind) {
      case 0: {
        final long[] backoffDelays = KioskActivity.backoffDelays;
        this.activity.rebuildWebView();
        return;
      }
      case 1: {
        final long[] backoffDelays2 = KioskActivity.backoffDelays;
        this.activity.rebuildWebView();
        return;
      }
      case 2: {
        final long[] backoffDelays3 = KioskActivity.backoffDelays;
        this.activity.reloadPage(true);
        return;
      }
      case 3: {
        final KioskActivity activity = this.activity;
        final long[] backoffDelays4 = KioskActivity.backoffDelays;
        // The reset runs in order: the status mode goes off, the device settings file is deleted and
        // its state marked EMPTY, then the channel credentials are dropped.
        activity.getStatusStore().setMode("off");
        final DeviceSettings deviceSettings = activity.getDeviceSettings();
        deviceSettings.file.delete();
        deviceSettings.state = ConfigState.EMPTY;
        final Application application = activity.getApplication();
        final PlayerApp playerApp = application instanceof PlayerApp ? ((PlayerApp) application) : null;
        if (playerApp != null) {
          final ShellChannel shellChannel = playerApp.shellChannel;
          if (shellChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shellChannel");
            throw null;
          }
          // Holds the same lock as ShellCredentialsUpdater, so clearing and a concurrent update
          // never interleave.
          synchronized (shellChannel) {
            // Memory is cleared first; a failed file delete is only logged.
            shellChannel.credentials = null;
            if (shellChannel.file.exists() && !shellChannel.file.delete()) {
              Log.w("ShellChannel", "could not delete channel credentials");
            }
          }
        }
        // When recovery is on and Watchdog.shouldRecover also returns true, the app restarts into
        // a fresh KioskActivity, and returning here skips the wipe.
        if (PlayerStateOps.recoveryEnabled(activity) && Watchdog.shouldRecover(activity, true)) {
          final Application application2 = activity.getApplication();
          final PlayerApp playerApp2 = application2 instanceof PlayerApp ? ((PlayerApp) application2) : null;
          if (playerApp2 != null) {
            playerApp2.runtimeStore.update(new StateAction(4));
          }
          final Intent addFlags = new Intent(activity, KioskActivity.class).addFlags(335544320);
          activity.startActivity(addFlags);
          Watchdog.restartApp(activity, null);
          return;
        }
        // Without a restart, the WebView teardown and data wipe of kind 6 run on the UI thread.
        activity.runOnUiThread(new KioskAction(activity, 6));
        return;
      }
      case 4: {
        final long[] backoffDelays5 = KioskActivity.backoffDelays;
        this.activity.rebuildWebView();
        return;
      }
      case 5: {
        final long[] backoffDelays6 = KioskActivity.backoffDelays;
        // Suspends and disables ProcessGuard and records the change before the watchdog service is
        // stopped and the task finished.
        final AtomicBoolean suspended = ProcessGuard.suspended;
        suspended.set(true);
        final KioskActivity activity2 = this.activity;
        activity2.getStatusStore().setMode("off");
        final AtomicBoolean enabled = ProcessGuard.enabledFlag;
        boolean isHome = false;
        enabled.set(false);
        final RuntimeStateStore runtimeStore = ProcessGuard.runtimeStore;
        if (runtimeStore != null) {
          runtimeStore.update(new StateTransform(1, false));
        }
        try {
          // A failure to stop the service is logged and the exit continues.
          activity2.stopService(new Intent(activity2, WatchdogService.class));
        }
        catch (final Throwable t) {
          Log.w("Watchdog", "could not stop the supervisor", t);
        }
        try {
          final ResolveInfo resolveActivity = activity2.getPackageManager()
              .resolveActivity(new Intent("android.intent.action.MAIN")
              .addCategory("android.intent.category.HOME"), 65536);
          if (resolveActivity != null) {
            final ActivityInfo activityInfo = resolveActivity.activityInfo;
            if (activityInfo != null) {
              s = activityInfo.packageName;
            }
          }
          // isHome is true only when the default home activity belongs to this package; a null
          // package name compares unequal.
          isHome = Intrinsics.areEqual(s, activity2.getPackageName());
        }
        catch (final Throwable t) {
          // An unresolvable home screen counts as not being the launcher.
        }
        // As the launcher, closing would just reopen the kiosk, so hand over to settings.
        if (isHome) {
          try {
            activity2.startActivity(new Intent("android.settings.SETTINGS").addFlags(268435456));
          }
          catch (final Throwable t2) {
            Log.w("KioskActivity", "no settings screen to close to", t2);
          }
        }
        // Runs on every path, so the kiosk task always closes after the optional settings launch.
        activity2.finishAndRemoveTask();
        return;
      }
      case 6: {
        final long[] backoffDelays7 = KioskActivity.backoffDelays;
        final KioskActivity activity3 = this.activity;
        final WebView webView = activity3.webView;
        if (webView != null) {
          // The WebView is detached from its parent before destroy, and the field is nulled even
          // when it was already null.
          final ViewParent parent = webView.getParent();
          final ViewGroup viewGroup = parent instanceof ViewGroup ? ((ViewGroup) parent) : null;
          if (viewGroup != null) {
            viewGroup.removeView((View)webView);
          }
          webView.destroy();
        }
        activity3.webView = null;
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(new CookieFlushCallback(activity3));
        return;
      }
      case 7: {
        final KioskActivity activity4 = this.activity;
        final Dialog escapeDialog = activity4.alert;
        // Skips when a dialog is already showing or the activity is finishing, so repeated
        // triggers never stack dialogs.
        if ((escapeDialog == null || !escapeDialog.isShowing()) && !activity4.isFinishing()) {
          final AlertDialog create = new AlertDialog.Builder(activity4, 16974374).setTitle(2131558440).setMessage(2131558439).setNegativeButton(2131558437, null).setPositiveButton(2131558438, new EscapeHatchClickListener(activity4)).create();
          // Kept in escapeDialog so the next trigger can see it is showing.
          activity4.alert = create;
          create.show();
          // Focus the safe choice by default.
          final View button = create.getButton(-2);
          if (button != null) {
            button.requestFocus();
          }
        }
        return;
      }
      default: {
        final long[] backoffDelays8 = KioskActivity.backoffDelays;
        this.activity.rebuildWebView();
        return;
      }
    }
  }
}
