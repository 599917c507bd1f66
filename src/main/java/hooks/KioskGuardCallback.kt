/*
 * The kiosk's back callback: while the page has its service panel up (the activity's rebuilding
 * flag, which the page sets through the bridge), back closes that panel; otherwise back is
 * swallowed, so it never leaves the kiosk. The escape gesture counts back presses separately in
 * KioskActivity.dispatchKeyEvent.
 */
package hooks

import androidx.activity.OnBackPressedCallback
import com.beldeno.player.KioskActivity

class KioskGuardCallback(private val activity: KioskActivity) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (activity.rebuilding) {
            activity.webView?.evaluateJavascript("window.__beldenoService?.close?.()", null)
        }
    }
}
