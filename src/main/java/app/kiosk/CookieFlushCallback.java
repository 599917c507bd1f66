/*
 * Ignores the Boolean result of an asynchronous WebView cookie call and flushes the cookie store.
 * It then posts KioskAction 8 on the activity's main handler one second later, so the action runs
 * on that handler's thread after the flush call has returned.
 */
package app.kiosk;

import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.beldeno.player.KioskActivity;

public final class CookieFlushCallback implements ValueCallback {

  public final KioskActivity activity;

  public CookieFlushCallback(KioskActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onReceiveValue(Object value) {
    final Boolean result = (Boolean) value;
    CookieManager.getInstance().flush();
    final KioskActivity kioskActivity = activity;
    final Handler handler = kioskActivity.getMainHandler();
    final Runnable action = new KioskAction(kioskActivity, 8);
    handler.postDelayed(action, 1000L);
  }
}
