/*
 * Runs a single full-screen WebView that loads the player page, and keeps it on screen with a load
 * timeout, watchdogs, reloads, rebuilds and restarts. The process-wide ProcessGuard flags and the
 * runtime store hold its state. onCreate restores debugging, marks the activity alive, starts the
 * watchdog service and a main-thread watchdog, then calls createWebView, which builds the view,
 * wires HostCommands and HostBridge callbacks into this activity and starts the load. The page,
 * the WebView client and incoming intents all lead to reloadPage, rebuildWebView, showOffline or
 * restartActivity. State goes to the bridge through lambdas, so callers always read the current
 * field values rather than copies taken at construction.
 */
package com.beldeno.player

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import bridge.HostBridge
import bridge.HostCommands
import com.beldeno.player.boot.WatchdogService
import app.watchdog.GuardMode
import app.watchdog.WatchdogConfig
import guard.LockStateStore
import app.watchdog.ProcessGuard
import app.watchdog.Watchdog
import hooks.KioskGuardCallback
import app.installer.InstallerStrategy
import app.kiosk.KioskTask
import app.kiosk.KioskCallback
import app.kiosk.LockScreenHelper
import app.kiosk.StateTransform
import app.player.state.ConfigStateUpdater
import app.bridge.DeviceSettings
import app.scheduler.DeferredAction
import app.kiosk.MainThreadWatchdog
import app.kiosk.RenderProcessWatchdog
import runtime.PageLoadCounter
import app.exit.RuntimeState
import app.exit.RuntimeStateStore
import support.KioskSupport
import version.FixedVersion
import recovery.ConsoleLogClient
import recovery.RecoveryState
import web.PlayerWebViewClient
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Full-screen kiosk activity: a single WebView running the player page.
 */
class KioskActivity : AppCompatActivity() {

    /** Asked for install permission. The answer is expected in [onResume]. */
    var awaitingInstallPermission = false
    /**
     * Set when onCreate restores debugging, and by the HostCommands toggle, which assigns it at
     * once while the WebView call itself is posted to the UI thread.
     */
    @Volatile
    @JvmField
    var webDebuggingEnabled = false
    /**
     * Set true at the start of every load; cleared by the bridge's load-finished callback or by
     * the client's String callback. loadTimeout shows the offline page only while this is still
     * true.
     */
    @JvmField
    var pageLoading = false
    /**
     * Runs MainThreadWatchdog on its own looper; onDestroy quits it and drops the reference.
     */
    var watchdogThread: HandlerThread? = null
    /**
     * Set by MainThreadWatchdog when the main thread has not answered its ping, and cleared by the
     * answer (PingAnswer).
     */
    @Volatile
    @JvmField
    var mainThreadStuck = false
    /** The dialog, if one is up. */
    @JvmField
    var alert: AlertDialog? = null
    /**
     * Every fresh load sets this to LOAD_STAGE_PLAYER; the page can overwrite it through the
     * HostBridge stage callback, and reloadPage(true) keeps the page's value.
     */
    @JvmField
    var loadStage = 0
    /**
     * Null while rebuildWebView swaps views and after onDestroy; every use goes through ?., so
     * calls in those windows do nothing.
     */
    @JvmField
    var webView: WebView? = null
    /**
     * Set by the last PlayerWebViewClient callback just before a rebuild, and cleared by
     * createWebView. While it is true, dispatchKeyEvent skips the gestures and the d-pad shortcut
     * and hands every key to the default dispatch.
     */
    @Volatile
    @JvmField
    var rebuilding = false
    /** Asked for overlay permission. The answer is expected in [onResume]. */
    var awaitingOverlayPermission = false

    val installer: InstallerStrategy by lazy { InstallerStrategy(this) }
    /** The renderer deaths of the last ten minutes, which KioskCallback kind 0 weighs. */
    @JvmField
    val rendererDeaths = recovery.RendererDeaths()
    /** When the renderer stopped responding (elapsedRealtime), or null while it responds. */
    @Volatile
    @JvmField
    var unresponsiveSince: Long? = null
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /** When MainThreadWatchdog's unanswered ping went out (uptimeMillis), or 0. */
    @JvmField
    val pingSentAt = AtomicLong(0)
    val pageRecovery: RecoveryState by lazy { KioskTask(this, 11)() as RecoveryState }
    /** Whether the display counted as on at the last page-recovery check. */
    var displayOn = false
    var firstLaunch = true
    /**
     * Posted once from onCreate and cancelled by the bridge's load-finished callback. A load that
     * ended another way leaves it posted, but then it does nothing because pageLoading is false.
     */
    val loadTimeout = Runnable {
        if (pageLoading) showOffline()
    }
    /**
     * Generated once per activity instance, so rebuilt WebViews register HostBridge and inject the
     * bootstrap script with the same token.
     */
    val bridgeToken: String by lazy { UUID.randomUUID().toString() }
    val deviceSettings: DeviceSettings by lazy { KioskTask(this, 12)() as DeviceSettings }
    val statusStore: LockStateStore by lazy { LockStateStore(this) }
    val keyGestures: WatchdogConfig by lazy { KioskTask(this, 15)() as WatchdogConfig }

    /** Runs [block] on a daemon thread and gives up after two seconds. */
    fun <T> callWithTimeout(block: () -> T): T? {
        var result: T? = null
        val worker = Thread { result = block() }
        // As a daemon, a worker that never finishes does not keep the process from exiting.
        worker.isDaemon = true
        worker.start()
        // Waits at most 2000 ms. A block that finishes and returns null gives the same null as a
        // timeout, so callers cannot tell the two apart.
        worker.join(2000L)
        if (worker.isAlive) {
            return null
        }
        return result
    }

    /**
     * The gesture checks run before normal dispatch. Volume keys and back still reach the default
     * handling afterwards, unless both volume keys are held.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!rebuilding) {
            val gestures = keyGestures
            val keyCode = event.keyCode
            val down = event.action == KeyEvent.ACTION_DOWN
            val repeatCount = event.repeatCount
            when (keyCode) {
                // Only the first down event of a press counts, so holding back does not add
                // repeated timestamps.
                KeyEvent.KEYCODE_BACK -> if (down && repeatCount == 0) {
                    // Enough back presses inside the time window fire the escape callback.
                    val now = gestures.clock()
                    val presses = gestures.backPressTimes
                    presses.addLast(now)
                    // Keeps only the newest backPressCount timestamps. With a count of 3 and a
                    // window of 1000 ms, presses at 0, 400 and 900 fire the burst (900 − 0 ≤
                    // 1000). Presses at 0, 700 and 1500 do not, and a fourth press at 1800
                    // compares against 700 and also misses.
                    while (presses.size > gestures.backPressCount) {
                        presses.removeFirst()
                    }
                    if (presses.size == gestures.backPressCount &&
                        now - presses.first() <= gestures.backPressWindowMs
                    ) {
                        // Clearing the timestamps first means the next burst needs a full new set
                        // of presses rather than one more press.
                        presses.clear()
                        gestures.onBackBurst()
                    }
                }
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        gestures.volumeUpHeld = down
                    } else {
                        gestures.volumeDownHeld = down
                    }
                    // Holding both volume keys arms a delayed action; letting go cancels it.
                    val chord = gestures.chordAction
                    if (gestures.volumeUpHeld && gestures.volumeDownHeld) {
                        // Key repeats keep arriving while both keys are held; chordPending makes
                        // sure the delayed action is posted only once.
                        if (!gestures.chordPending) {
                            gestures.chordPending = true
                            gestures.timer.value.postDelayed(chord, gestures.chordHoldMs)
                        }
                    } else if (gestures.chordPending) {
                        gestures.chordPending = false
                        gestures.timer.value.removeCallbacks(chord)
                    }
                    // While both keys are down the event is consumed, so the chord does not also
                    // change the volume. The release of either key falls through to default
                    // dispatch.
                    if (gestures.volumeUpHeld && gestures.volumeDownHeld) {
                        return true
                    }
                }
            }
        }

        // Only a d-pad up key-down outside a rebuild is intercepted; every other event keeps its
        // default behaviour.
        if (rebuilding || event.keyCode != KeyEvent.KEYCODE_DPAD_UP || event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        // D-pad up opens the page's service panel.
        webView?.evaluateJavascript("window.__beldenoService?.open?.()", null)
        // Returning true consumes the key, so it is not also used to move focus.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // From O_MR1 on, the helper handles showing over the lock screen; older releases use the
        // deprecated window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showOverLockscreen(this)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        // Remote debugging does not survive a restart; restore it from the stored state.
        val app = application as? PlayerApp
        if (app != null) {
            val state = app.runtimeStore.load()
            if (state?.webDebugging == true) {
                WebView.setWebContentsDebuggingEnabled(true)
                webDebuggingEnabled = true
                Log.i(TAG, "web contents debugging restored from the last session")
            }
        }

        // Clears restartPending and sets activityAlive, kioskStarted and kioskRunning for
        // ProcessGuard; onDestroy clears activityAlive again.
        ProcessGuard.restartPending.set(false)
        ProcessGuard.activityAlive.set(true)
        ProcessGuard.kioskStarted.set(true)
        ProcessGuard.runtimeStore?.update(StateTransform(1, true))

        // A lock mode left over by an older version is switched off.
        if (ProcessGuard.mode.get() != GuardMode.OFF) {
            // The mode is switched off even when the event log is not ready yet; only the log
            // entry is skipped then.
            statusStore.setMode("off")
            (applicationContext as? PlayerApp)
                ?.takeIf { it.eventLogReady }
                ?.eventLog
                ?.log("kiosk", "lifted a lock left by an older version")
        }

        // The watchdog service and the activity hooks are in place before createWebView starts the
        // first load.
        WatchdogService.start(this)
        ActivityHooks.install(this, KioskGuardCallback(this))
        createWebView()

        // Covers the first load only: reloadPage and rebuilds do not post the timeout again.
        mainHandler.postDelayed(loadTimeout, 15000L)
        // Page recovery checks the display and the page's heartbeat from here on, every 15 s.
        mainHandler.post(DeferredAction(2, this))

        val thread = HandlerThread("main-thread-watchdog")
        thread.start()
        watchdogThread = thread
        val main = Handler(Looper.getMainLooper())
        val watchdog = Handler(thread.looper)
        // The watchdog gets handlers for both the main looper and its own thread, so it can post
        // to the main thread and check on it from outside.
        watchdog.post(MainThreadWatchdog(this, main, watchdog))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val store = (application as? PlayerApp)?.runtimeStore
            if (store != null &&
                !store.load().askedForNotifications &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                // The asked flag is stored before the request, so the prompt appears at most once,
                // even if it is dismissed or the process dies.
                store.update {
                    RuntimeState.copy(it, null, null, 0, false, 0L, true, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
                        false, 0, 0L, 0L, null, null, 0x7FFFDF)
                }
                ProcessGuard.extendDeadline()
                try {
                    // Any failure to show the prompt resets lastBeatMs to 0 and is logged; the
                    // asked flag stays set.
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
                } catch (e: Throwable) {
                    ProcessGuard.lastBeatMs.set(0L)
                    Log.w(TAG, "could not ask for notification permission", e)
                }
            }
        }
    }

    override fun onDestroy() {
        alert?.dismiss()
        alert = null

        // Drops everything posted on mainHandler, including loadTimeout, so nothing runs against
        // the finished activity.
        mainHandler.removeCallbacksAndMessages(null)
        watchdogThread?.quitSafely()
        watchdogThread = null
        ProcessGuard.activityAlive.set(false)
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it. Actions other than reload and
        // rebuild are ignored.
        setIntent(intent)
        when (intent.action) {
            ACTION_RELOAD -> {
                Log.i(TAG, "reload requested")
                // false resets loadStage, as for any fresh load.
                reloadPage(false)
            }
            ACTION_REBUILD -> {
                Log.i(TAG, "rebuild requested")
                rebuildWebView()
            }
        }
    }

    override fun onPause() {
        ProcessGuard.resumed.set(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ProcessGuard.resumed.set(true)
        // Reset to 0 here, as in the catch for the notification prompt in onCreate.
        ProcessGuard.lastBeatMs.set(0L)

        // When the app's stores are not ready yet, a store over runtime.json in filesDir is used,
        // so the process check below still runs.
        val runtimeStore: RuntimeStateStore = (applicationContext as? PlayerApp)
            ?.takeIf { it.storesReady }
            ?.runtimeStore
            ?: RuntimeStateStore(File(filesDir, "runtime.json"))

        // State left by an activity in another process does not apply to this one.
        val pid = android.os.Process.myPid()
        val state = runtimeStore.load()
        // Writes only when the cleaned state differs from what was read; the update recomputes the
        // result from the value it is handed.
        if (releasedByOtherProcess(state, pid) != state) {
            runtimeStore.update { releasedByOtherProcess(it, pid) }
        }

        // Each flag is consumed once, so only the first resume after returning from settings
        // writes a log entry.
        if (awaitingOverlayPermission) {
            awaitingOverlayPermission = false
            (applicationContext as? PlayerApp)
                ?.takeIf { it.eventLogReady }
                ?.eventLog
                ?.log(
                    "recovery",
                    if (KioskSupport.canDrawOverlays(this))
                        "overlay permission granted — the player can bring itself back"
                    else
                        "back from settings without the overlay permission"
                )
        }
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false
            val log = (applicationContext as? PlayerApp)
                ?.takeIf { it.eventLogReady }
                ?.eventLog
            if (log != null) {
                val context = installer.context
                // A device owner counts as able to install. Otherwise canRequestPackageInstalls
                // decides, and any exception from it counts as not allowed. The check runs only
                // when there is a log to write to.
                val policyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                var canInstall = true
                if (!policyManager.isDeviceOwnerApp(context.packageName)) {
                    val allowed = try {
                        context.packageManager.canRequestPackageInstalls()
                    } catch (e: Throwable) {
                        false
                    }
                    if (!allowed) {
                        canInstall = false
                    }
                }
                log.log(
                    "update",
                    if (canInstall)
                        "install permission granted — updates can go in by themselves"
                    else
                        "back from settings without the install permission"
                )
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain, and also after each createWebView.
        if (hasFocus) applyImmersiveMode()
    }

    /** Lays the content out edge to edge and hides the system bars. */
    fun applyImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only briefly; they hide again without code here.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    fun availableDiskBytes(): Long {
        return try {
            // Returns −1 when free space cannot be read; HostCommands reads it through a lambda on
            // each call.
            StatFs(filesDir.absolutePath).availableBytes
        } catch (e: Throwable) {
            Log.w(TAG, "could not read free disk space", e)
            -1L
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun createWebView() {
        // Clearing this first lets keys through again as soon as the new view exists.
        rebuilding = false
        val web = WebView(this)
        webView = web

        web.isFocusableInTouchMode = true
        web.setBackgroundColor(Color.BLACK)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        val token = bridgeToken
        val settingsStore = deviceSettings
        val app = application as? PlayerApp
        // Without PlayerApp, a fixed version is reported instead.
        val versionInfo = app?.versionInfo ?: FixedVersion("0.2.0")
        // JavaScript interface calls arrive off the UI thread, so callbacks that touch views are
        // wrapped in runOnUiThread, while plain reads and the event log are called directly.
        val commands = HostCommands(
            settingsStore,
            versionInfo,
            { webDebuggingEnabled },
            { availableDiskBytes() },
            { runOnUiThread { rebuildWebView() } },
            { keepStage: Boolean -> runOnUiThread { reloadPage(keepStage) } },
            { runOnUiThread { showOffline() } },
            { loadStage },
            { category: String, message: String ->
                (applicationContext as? PlayerApp)
                    ?.takeIf { it.eventLogReady }
                    ?.eventLog
                    ?.log(category, message)
            },
            { pageLoading },
            { !mainThreadStuck },
            { reason: String -> restartActivity(reason) },
            { statusStore },
            { enabled: Boolean ->
                runOnUiThread { WebView.setWebContentsDebuggingEnabled(enabled) }
                webDebuggingEnabled = enabled
            },
            { SystemClock.elapsedRealtime() },
        )
        // Exposes the bridge to page scripts under this global name; the token ties the bridge to
        // the injected bootstrap.
        web.addJavascriptInterface(
            HostBridge(
                token,
                commands,
                {
                    // The bridge's load-finished callback is the only place that cancels
                    // loadTimeout.
                    mainHandler.removeCallbacks(loadTimeout)
                    pageLoading = false
                },
                { stage: Int -> loadStage = stage },
                { message: String ->
                    (applicationContext as? PlayerApp)
                        ?.takeIf { it.eventLogReady }
                        ?.eventLog
                        ?.log("page", message)
                },
                { loadStage },
                { keepStage: Boolean -> runOnUiThread { reloadPage(keepStage) } },
                this,
            ),
            "__beldenoHost__"
        )

        val origin = KioskSupport.originOf(PLAYER_URL)
        // With no origin, document-start injection is skipped and documentStartInjected stays
        // false.
        if (origin == null) {
            Log.e(TAG, "player URL is unparseable; the native bridge stays unreachable")
        }
        // Inject the bridge bootstrap before the page's own scripts where the WebView supports it.
        val documentStartInjected = if (origin != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // The script is limited to the player's origin, so pages from other origins do not
                // receive the token.
                WebViewCompat.addDocumentStartJavaScript(
                    web,
                    KioskSupport.bridgeScript(bridgeToken),
                    setOf(origin),
                )
                true
            } catch (e: Throwable) {
                Log.w(TAG, "document-start injection refused for $origin", e)
                false
            }
        } else {
            false
        }

        // The flag tells the client whether document-start injection is in place; the supplier
        // builds the same script from the same token.
        web.webViewClient = PlayerWebViewClient(
            documentStartInjected,
            { KioskSupport.bridgeScript(bridgeToken) },
            KioskCallback(this, 1),
            { _: String -> pageLoading = false },
            { rebuilding },
            KioskCallback(this, 0),
        )
        web.webChromeClient = ConsoleLogClient()

        // Cleared on every create, so it never refers to a previous view.
        unresponsiveSince = null

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE)) {
            // Render-process monitoring is attached only where the WebView supports it.
            WebViewCompat.setWebViewRenderProcessClient(web, RenderProcessWatchdog(this))
        }

        // Replaces the old content; rebuildWebView has already detached and destroyed the previous
        // view.
        setContentView(web)
        applyImmersiveMode()
        web.requestFocus()

        // Same start-of-load steps as reloadPage: mark loading, count the load, stamp the recovery
        // attempt time, reset the stage.
        pageLoading = true
        PageLoadCounter.begin()
        val recovery = pageRecovery
        recovery.lastAttemptAt = recovery.clock()
        loadStage = LOAD_STAGE_PLAYER
        web.loadUrl(PLAYER_URL)
    }

    /** Loads the player page again; [keepStage] leaves [loadStage] as it is. */
    fun reloadPage(keepStage: Boolean) {
        // A finishing or destroyed activity ignores reload requests, including ones already queued
        // through runOnUiThread.
        if (!isFinishing && !isDestroyed) {
            if (!keepStage) {
                loadStage = LOAD_STAGE_PLAYER
            }
            pageLoading = true
            PageLoadCounter.begin()
            val recovery = pageRecovery
            recovery.lastAttemptAt = recovery.clock()
            webView?.loadUrl(PLAYER_URL)
        }
    }

    fun rebuildWebView() {
        if (isFinishing || isDestroyed) return
        // The old view is detached before it is destroyed, and webView is null until createWebView
        // sets the new one.
        webView?.let { old ->
            (old.parent as? ViewGroup)?.removeView(old)
            old.destroy()
        }
        webView = null
        createWebView()
    }

    fun restartActivity(reason: String?) {
        // Checked first; without the overlay permission the page is only rebuilt and no restart is
        // attempted.
        if (!KioskSupport.canDrawOverlays(this)) {
            // Without the overlay permission a restarted activity could not come back.
            Log.w(TAG, "restart without the right to come back — rebuilding the page instead")
            (applicationContext as? PlayerApp)
                ?.takeIf { it.eventLogReady }
                ?.eventLog
                ?.log("restart", "no overlay permission — rebuilt the page instead")
            runOnUiThread { rebuildWebView() }
            return
        }

        // When Watchdog declines the restart, a full reload with a reset stage is done instead.
        if (!Watchdog.shouldRecover(this, true)) {
            runOnUiThread { reloadPage(false) }
            return
        }

        // NEW_TASK lets the start work from non-activity threads and contexts; CLEAR_TOP removes
        // anything stacked above an existing instance.
        val intent = Intent(this, KioskActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        startActivity(intent)
        // Runs after startActivity, with the caller's reason.
        Watchdog.restartApp(this, reason)
    }

    fun showOffline() {
        // Records when the offline page appeared and at which PageLoadCounter count, for
        // ProcessGuard to read.
        ProcessGuard.offlineSinceMs.set(ProcessGuard.clockSource())
        ProcessGuard.offlineAtLoad.set(PageLoadCounter.count.get())
        // Only the URL changes; the same WebView stays, and a later reloadPage brings the player
        // page back.
        webView?.loadUrl(OFFLINE_URL)
    }

    /** Clears the per-process fields when the last activity ran in another process. */
    fun releasedByOtherProcess(state: RuntimeState, pid: Int): RuntimeState =
        ConfigStateUpdater(pid, 1).invoke(state) as RuntimeState

    /**
     * Replaces this KioskActivity with a fresh one in this process. recreate destroys this
     * instance before the new one is created, so the new one's onCreate leaves activityAlive set.
     */
    fun relaunch(reason: String?) {
        Log.w(TAG, "relaunching the kiosk activity" + (reason?.let { ": $it" } ?: ""))
        ProcessGuard.restartPending.set(true)
        recreate()
    }

    /** Restarts the whole app, through the same gates as [restartActivity]. */
    fun restartApp() {
        restartActivity("page-recovery")
    }

    companion object {
        /** Delays in milliseconds. */
        @JvmField
        val backoffDelays = longArrayOf(1500L, 4000L)

        private const val TAG = "KioskActivity"
        private const val PLAYER_URL = "https://player.example"
        private const val OFFLINE_URL = "file:///android_asset/offline.html"
        private const val ACTION_RELOAD = "com.beldeno.player.action.RELOAD"
        private const val ACTION_REBUILD = "com.beldeno.player.action.REBUILD"
        /**
         * Value every fresh load assigns to loadStage unless keepStage is true.
         */
        private const val LOAD_STAGE_PLAYER = 2
    }
}
