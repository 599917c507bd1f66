/*
 * The application: creates the runtime store (runtime.json), the event log, the shell channel and
 * the updater, installs the crash handler over the previous one, records the exit reasons of
 * earlier runs once, hands ProcessGuard its store and the stored lock mode, and runs the updater's
 * own schedule.
 */
package com.beldeno.player

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.events.EventLogger
import app.exit.ExitInfo
import app.exit.PageHeartbeat
import app.exit.RuntimeState
import app.exit.RuntimeStateStore
import app.exit.ShellChannel
import app.installer.OtaUpdater
import app.installer.StateTimestampUpdater
import app.installer.UpdateCheckTask
import app.installer.UpdateChecks
import app.installer.UpdateController
import app.installer.UpdateFetchTask
import app.kiosk.CrashHandler
import app.kiosk.ExitStateUpdater
import app.kiosk.RecentTimesUpdater
import app.scheduler.DeferredAction
import app.watchdog.ProcessGuard
import guard.LockStateStore
import kotlin.jvm.internal.Ref
import listener.StateChangeListener
import render.UpdateStateStore
import version.FixedVersion
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class PlayerApp : Application() {

    lateinit var runtimeStore: RuntimeStateStore
    lateinit var eventLog: EventLogger
    lateinit var shellChannel: ShellChannel
    lateinit var updateController: UpdateController
    lateinit var updater: OtaUpdater

    /** Set once the event log exists; callers log only then. */
    @Volatile
    @JvmField
    var eventLogReady = false

    val storesReady: Boolean get() = ::runtimeStore.isInitialized

    val versionInfo: FixedVersion get() = FixedVersion(updater.currentVersionName)

    /** Runs the updater's fetch and silent-install checks off the main thread. */
    private lateinit var updateSchedule: ScheduledExecutorService

    override fun onCreate() {
        super.onCreate()
        runtimeStore = RuntimeStateStore(File(filesDir, "runtime.json"))
        ProcessGuard.runtimeStore = runtimeStore
        // A lock mode stored by an earlier run is taken back, so KioskActivity's start lifts it.
        ProcessGuard.mode.set(LockStateStore.guardModeOf(runtimeStore.load().kioskMode))
        eventLog = EventLogger()
        eventLogReady = true
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()))
        // The boot this state belongs to, as wall-clock milliseconds at boot.
        runtimeStore.update(StateTimestampUpdater((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L * 1000L))
        recordExitReasons()

        shellChannel = ShellChannel(this, File(filesDir, "channel.json"), eventLog)
        val updateState = UpdateStateStore(File(filesDir, "updates/state.json"))
        updateController = UpdateController(updateState, runtimeStore, StateChangeListener(this))
        updater = OtaUpdater(this, updateController)
        awaitUpdateConfirmation(updateState)
        updateSchedule = Executors.newSingleThreadScheduledExecutor { Thread(it, "updates").apply { isDaemon = true } }
        updateSchedule.scheduleWithFixedDelay(UpdateFetchTask(updater, 1), FETCH_FIRST_MS, FETCH_EVERY_MS, TimeUnit.MILLISECONDS)
        updateSchedule.scheduleWithFixedDelay(UpdateFetchTask(updater, 0), INSTALL_CHECK_MS, INSTALL_CHECK_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * After an update, counts this start of the new version and gives the page a while to confirm
     * it (HostBridge.confirmUpdate); UpdateCheckTask marks an unconfirmed version unhealthy.
     */
    private fun awaitUpdateConfirmation(updateState: UpdateStateStore) {
        val state = updateState.load()
        if (!UpdateChecks.matchesVersion(state, updater.currentVersionName) ||
            state.lastResult == "up-to-date" || state.lastResult == "unhealthy"
        ) return
        val controller = updateController
        controller.handler.post(DeferredAction(1, updateState))
        synchronized(controller.lock) { controller.pending = true }
        controller.handler.postDelayed(UpdateCheckTask(controller, 0), CONFIRM_WITHIN_MS)
    }

    /** Called by CrashHandler before the crash goes on to the previous handler. */
    fun recordCrash(throwable: Throwable) {
        val recent = Ref.ObjectRef<List<Long>>()
        val message = throwable.javaClass.name + ": " + throwable.message
        runtimeStore.update(RecentTimesUpdater(recent, System.currentTimeMillis(), message))
        if (eventLogReady) eventLog.log("crash", "$message (${recent.element?.size ?: 1} in 10 min)")
    }

    /** Records, once per process, how earlier runs ended, up to the newest exit already seen. */
    private fun recordExitReasons() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || PageHeartbeat.lastExit.get() != null) return
        val seenAt = runtimeStore.load().exitInfoSeenAt
        val exits = try {
            (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getHistoricalProcessExitReasons(packageName, 0, 10)
        } catch (t: Throwable) {
            Log.w("PlayerApp", "could not read earlier exits", t)
            return
        }
        val newer = exits.filter { it.timestamp > seenAt }.sortedBy { it.timestamp }
        for (exit in newer) {
            val info = ExitInfo(exit.reason, exit.status, exit.timestamp, exit.description)
            PageHeartbeat.lastExit.set(info)
            eventLog.log("exit", "an earlier run ended: reason ${info.reason}, status ${info.status}, ${info.description}")
            // Java crashes are already recorded by CrashHandler; these are the other abnormal ends.
            if (exit.reason in ABNORMAL_EXITS) {
                runtimeStore.update(ExitStateUpdater(info.reason.toString(), " " + info.description, info))
            }
        }
        val newest = newer.lastOrNull()?.timestamp ?: return
        runtimeStore.update {
            RuntimeState.copy(it, null, null, 0, false, 0L, false, 0, false, null, 0L, null, newest, 0L, 0L, 0,
                false, 0, 0L, 0L, null, null, 0x7FDFFF)
        }
    }

    companion object {
        /** This build's version code, stamped on the state it writes. */
        const val buildCode = 200

        private val ABNORMAL_EXITS = setOf(
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_LOW_MEMORY,
            ApplicationExitInfo.REASON_SIGNALED,
        )
        private const val FETCH_FIRST_MS = 60_000L
        private const val FETCH_EVERY_MS = 6 * 60 * 60_000L
        private const val INSTALL_CHECK_MS = 5 * 60_000L
        private const val CONFIRM_WITHIN_MS = 10 * 60_000L
    }
}
