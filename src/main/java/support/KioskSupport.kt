/*
 * Small helpers KioskActivity and its tasks share: the origin of the player URL, the bootstrap
 * script that hands the page its bridge, and whether this app may draw over other apps (the grant
 * that lets a restarted activity come back from the background).
 */
package support

import android.content.Context
import android.net.Uri
import android.provider.Settings
import kotlinx.serialization.json.JsonPrimitive

object KioskSupport {

    /** scheme://host[:port] of [url], or null when it has no scheme or host. */
    @JvmStatic
    fun originOf(url: String): String? {
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return null
        val host = uri.host ?: return null
        return if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
    }

    /**
     * Defines window.__beldeno once per document: every method of the __beldenoHost__ bridge,
     * called with the token put first, so the page never handles the token itself.
     */
    @JvmStatic
    fun bridgeScript(token: String): String =
        "(function(){var h=window.__beldenoHost__;if(!h||window.__beldeno)return;" +
            "var t=" + JsonPrimitive(token) + ";" +
            "window.__beldeno=new Proxy({},{get:function(o,n){return function(){" +
            "return h[n].apply(h,[t].concat(Array.prototype.slice.call(arguments)));};}});})();"

    @JvmStatic
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)
}
