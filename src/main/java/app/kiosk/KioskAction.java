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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.beldeno.player.KioskActivity;
import com.beldeno.player.PlayerApp;
import com.beldeno.player.R;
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
    String homePackage = null;
    switch (this.kind) {
      case 0: {
        this.activity.rebuildWebView();
        return;
      }
      case 1: {
        this.activity.rebuildWebView();
        return;
      }
      case 2: {
        this.activity.reloadPage(true);
        return;
      }
      case 3: {
        final KioskActivity activity = this.activity;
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
          if (playerApp != null) {
            playerApp.runtimeStore.update(new StateAction(4));
          }
          final Intent restart = new Intent(activity, KioskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          activity.startActivity(restart);
          Watchdog.restartApp(activity, null);
          return;
        }
        // Without a restart, the WebView teardown and data wipe of kind 6 run on the UI thread.
        activity.runOnUiThread(new KioskAction(activity, 6));
        return;
      }
      case 4: {
        this.activity.rebuildWebView();
        return;
      }
      case 5: {
        // Suspends and disables ProcessGuard and records the change before the watchdog service is
        // stopped and the task finished.
        final AtomicBoolean suspended = ProcessGuard.suspended;
        suspended.set(true);
        final KioskActivity activity = this.activity;
        activity.getStatusStore().setMode("off");
        final AtomicBoolean enabled = ProcessGuard.enabledFlag;
        boolean isHome = false;
        enabled.set(false);
        final RuntimeStateStore runtimeStore = ProcessGuard.runtimeStore;
        if (runtimeStore != null) {
          runtimeStore.update(new StateTransform(1, false));
        }
        try {
          // A failure to stop the service is logged and the exit continues.
          activity.stopService(new Intent(activity, WatchdogService.class));
        }
        catch (final Throwable t) {
          Log.w("Watchdog", "could not stop the supervisor", t);
        }
        try {
          final ResolveInfo resolveActivity = activity.getPackageManager()
              .resolveActivity(new Intent(Intent.ACTION_MAIN)
              .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
          if (resolveActivity != null) {
            final ActivityInfo activityInfo = resolveActivity.activityInfo;
            if (activityInfo != null) {
              homePackage = activityInfo.packageName;
            }
          }
          // isHome is true only when the default home activity belongs to this package; a null
          // package name compares unequal.
          isHome = Intrinsics.areEqual(homePackage, activity.getPackageName());
        }
        catch (final Throwable t) {
          // An unresolvable home screen counts as not being the launcher.
        }
        // As the launcher, closing would just reopen the kiosk, so hand over to settings.
        if (isHome) {
          try {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          }
          catch (final Throwable t2) {
            Log.w("KioskActivity", "no settings screen to close to", t2);
          }
        }
        // Runs on every path, so the kiosk task always closes after the optional settings launch.
        activity.finishAndRemoveTask();
        return;
      }
      case 6: {
        final KioskActivity activity = this.activity;
        final WebView webView = activity.webView;
        if (webView != null) {
          // The WebView is detached from its parent before destroy, and the field is nulled even
          // when it was already null.
          final ViewParent parent = webView.getParent();
          final ViewGroup viewGroup = parent instanceof ViewGroup ? ((ViewGroup) parent) : null;
          if (viewGroup != null) {
            viewGroup.removeView(webView);
          }
          webView.destroy();
        }
        activity.webView = null;
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(new CookieFlushCallback(activity));
        return;
      }
      case 7: {
        final KioskActivity activity = this.activity;
        final Dialog escapeDialog = activity.alert;
        // Skips when a dialog is already showing or the activity is finishing, so repeated
        // triggers never stack dialogs.
        if ((escapeDialog == null || !escapeDialog.isShowing()) && !activity.isFinishing()) {
          final AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert).setTitle(R.string.escape_title).setMessage(R.string.escape_message).setNegativeButton(R.string.escape_stay, null).setPositiveButton(R.string.escape_close, new EscapeHatchClickListener(activity)).create();
          // Kept in alert so the next trigger can see it is showing.
          activity.alert = dialog;
          dialog.show();
          // Focus the safe choice by default.
          final View button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
          if (button != null) {
            button.requestFocus();
          }
        }
        return;
      }
      default: {
        this.activity.rebuildWebView();
        return;
      }
    }
  }
}
