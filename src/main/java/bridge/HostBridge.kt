/*
 * The bridge the player page calls as window.__beldenoHost__ (the bootstrap script wraps it as
 * window.__beldeno, putting the token first). Every method takes the token first and does nothing,
 * returning null, false or 0, for a wrong one. The methods reach HostCommands, the load callbacks
 * KioskActivity hands over, the kiosk tasks (KioskTask, KioskCallback), the channel credentials, the
 * page heartbeat and the updater. Calls arrive on the WebView's bridge thread.
 */
package bridge

import android.webkit.JavascriptInterface
import app.events.snapshot
import app.exit.PageHeartbeat
import app.installer.JsonStateStore
import app.kiosk.KioskTask
import app.kiosk.KioskCallback
import app.kiosk.ShellCredentialsUpdater
import com.beldeno.player.KioskActivity
import com.beldeno.player.PlayerApp
import kotlinx.serialization.json.JsonArray

class HostBridge(
    private val token: String,
    private val commands: HostCommands,
    private val onLoadFinished: () -> Unit,
    private val onSetStage: (Int) -> Unit,
    private val pageLog: (String) -> Any?,
    private val onGetStage: () -> Int,
    private val onReload: (Boolean) -> Unit,
    private val activity: KioskActivity,
) {
    private fun ok(given: String?) = given == token

    private val updater: JsonStateStore? get() = (activity.application as? PlayerApp)?.updater

    // Page load and stage

    @JavascriptInterface
    fun loadFinished(token: String?) {
        if (!ok(token)) return
        onLoadFinished()
        KioskTask(activity, 2)()
    }

    @JavascriptInterface
    fun setStage(token: String?, stage: Int) {
        if (ok(token)) onSetStage(stage)
    }

    @JavascriptInterface
    fun getStage(token: String?): Int = if (ok(token)) onGetStage() else 0

    @JavascriptInterface
    fun getLoadStage(token: String?): Int = if (ok(token)) commands.loadStage() else 0

    @JavascriptInterface
    fun isPageLoading(token: String?): Boolean = ok(token) && commands.pageLoading()

    @JavascriptInterface
    fun reloadPage(token: String?, keepStage: Boolean) {
        if (ok(token)) onReload(keepStage)
    }

    @JavascriptInterface
    fun reload(token: String?, keepStage: Boolean) {
        if (ok(token)) commands.reload(keepStage)
    }

    @JavascriptInterface
    fun rebuild(token: String?) {
        if (ok(token)) commands.rebuild()
    }

    @JavascriptInterface
    fun showOffline(token: String?) {
        if (ok(token)) commands.showOffline()
    }

    @JavascriptInterface
    fun setRebuilding(token: String?, rebuilding: Boolean) {
        if (ok(token)) KioskCallback(activity, 7)(rebuilding)
    }

    @JavascriptInterface
    fun rebuildDone(token: String?) {
        if (ok(token)) KioskTask(activity, 3)()
    }

    @JavascriptInterface
    fun openUrl(token: String?, url: String) {
        if (ok(token)) KioskCallback(activity, 6)(url)
    }

    // Heartbeat, read by the page-recovery check

    /** A beat; [framesDrawn] is how many frames the page drew since its last beat. */
    @JavascriptInterface
    fun heartbeat(token: String?, framesDrawn: Int) {
        if (!ok(token)) return
        val now = PageHeartbeat.clock()
        PageHeartbeat.lastBeatAt.set(now)
        PageHeartbeat.lastPageEventAt.set(now)
        PageHeartbeat.beats.incrementAndGet()
        if (framesDrawn > 0) PageHeartbeat.framelessBeats.set(0) else PageHeartbeat.framelessBeats.incrementAndGet()
    }

    @JavascriptInterface
    fun contentChanged(token: String?) {
        if (!ok(token)) return
        val now = PageHeartbeat.clock()
        PageHeartbeat.lastContentChangeAt.set(now)
        PageHeartbeat.lastPageEventAt.set(now)
    }

    /** How often the content is expected to change; 0 stops the stale-content check. */
    @JavascriptInterface
    fun setContentInterval(token: String?, intervalMs: Long) {
        if (!ok(token)) return
        PageHeartbeat.contentInterval.set(intervalMs)
        PageHeartbeat.contentWatch.set(intervalMs > 0)
    }

    // Device and app state

    @JavascriptInterface
    fun getDeviceStatus(token: String?): String? = if (ok(token)) KioskTask(activity, 1)() as String else null

    @JavascriptInterface
    fun getCrashInfo(token: String?): String? = if (ok(token)) KioskTask(activity, 6)() as String else null

    @JavascriptInterface
    fun getEvents(token: String?): String? =
        if (ok(token)) JsonArray((KioskTask(activity, 5)() as List<*>).filterIsInstance<kotlinx.serialization.json.JsonElement>()).toString()
        else null

    @JavascriptInterface
    fun logEvent(token: String?, category: String, message: String) {
        if (ok(token)) commands.logEvent(category, message)
    }

    @JavascriptInterface
    fun log(token: String?, message: String) {
        if (ok(token)) pageLog(message)
    }

    @JavascriptInterface
    fun getVersion(token: String?): String? = if (ok(token)) commands.version.name else null

    @JavascriptInterface
    fun getFreeDiskBytes(token: String?): Long = if (ok(token)) commands.freeDiskBytes() else 0L

    @JavascriptInterface
    fun availableDiskBytes(token: String?): Long = if (ok(token)) KioskTask(activity, 4)() as Long else 0L

    @JavascriptInterface
    fun isMainThreadResponsive(token: String?): Boolean = ok(token) && commands.mainThreadResponsive()

    @JavascriptInterface
    fun now(token: String?): Long = if (ok(token)) commands.clock() else 0L

    @JavascriptInterface
    fun isDeviceOwner(token: String?): Boolean = ok(token) && KioskTask(activity, 7)() as Boolean

    /** The screen as a JPEG: {"data": base64, "width", "height"}. */
    @JavascriptInterface
    fun captureScreen(token: String?, quality: Int): String? =
        if (ok(token)) KioskCallback(activity, 4)(quality).toString() else null

    // Settings and switches

    @JavascriptInterface
    fun getSettings(token: String?): String? = if (ok(token)) commands.settings.read() else null

    @JavascriptInterface
    fun saveSettings(token: String?, json: String): Boolean = ok(token) && commands.settings.write(json)

    @JavascriptInterface
    fun isWebDebugging(token: String?): Boolean = ok(token) && commands.webDebugging()

    @JavascriptInterface
    fun setWebDebugging(token: String?, enabled: Boolean) {
        if (ok(token)) commands.setWebDebugging(enabled)
    }

    /** Like setWebDebugging, and kept for the next start. */
    @JavascriptInterface
    fun switchWebDebugging(token: String?, enabled: Boolean) {
        if (ok(token)) KioskCallback(activity, 2)(enabled)
    }

    /** Returns whether auto-recovery is on after the switch. */
    @JavascriptInterface
    fun setAutoRecovery(token: String?, enabled: Boolean): Boolean = ok(token) && KioskCallback(activity, 3)(enabled) as Boolean

    @JavascriptInterface
    fun getStatusMode(token: String?): String? = if (ok(token)) commands.statusStore().mode else null

    @JavascriptInterface
    fun setStatusMode(token: String?, mode: String) {
        if (ok(token)) KioskCallback(activity, 5)(mode)
    }

    @JavascriptInterface
    fun setChannelCredentials(token: String?, apiUrl: String, apiToken: String) {
        if (ok(token)) ShellCredentialsUpdater(activity).invoke(apiUrl, apiToken)
    }

    @JavascriptInterface
    fun openOverlaySettings(token: String?): Boolean = ok(token) && KioskTask(activity, 9)() as Boolean

    @JavascriptInterface
    fun openInstallSettings(token: String?): Boolean = ok(token) && KioskTask(activity, 14)() as Boolean

    // Leaving, resetting and restarting

    @JavascriptInterface
    fun restart(token: String?, reason: String) {
        if (ok(token)) commands.restart(reason)
    }

    @JavascriptInterface
    fun restartPlayer(token: String?) {
        if (ok(token)) KioskTask(activity, 19)()
    }

    @JavascriptInterface
    fun reset(token: String?) {
        if (ok(token)) KioskTask(activity, 8)()
    }

    @JavascriptInterface
    fun exitKiosk(token: String?) {
        if (ok(token)) KioskTask(activity, -1)()
    }

    // Updates

    @JavascriptInterface
    fun getUpdateStatus(token: String?): String? = if (ok(token)) updater?.updateStatus()?.toString() else null

    @JavascriptInterface
    fun getUpdateAvailability(token: String?): String? = if (ok(token)) updater?.updateAvailability()?.toString() else null

    @JavascriptInterface
    fun checkForUpdate(token: String?): String? = if (ok(token)) updater?.checkForUpdate()?.toString() else null

    /** The page runs fine on the new version: confirms the update. */
    @JavascriptInterface
    fun confirmUpdate(token: String?) {
        if (ok(token)) updater?.confirmUpdate()
    }

    @JavascriptInterface
    fun setUpdateChecking(token: String?) {
        if (ok(token)) updater?.setUpdateChecking()
    }
}
