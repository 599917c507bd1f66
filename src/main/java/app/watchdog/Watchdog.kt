/*
 * Gates and performs process restarts using persisted runtime state. shouldRecover decides whether
 * a restart is still allowed, recordRestart applies the restart-arming transform, and restartApp
 * saves a restart edit, arms a wake-up broadcast to HeartbeatReceiver and exits. All three go
 * through stateStore, and event logging happens only once the PlayerApp has started.
 */
package app.watchdog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import app.exit.RuntimeState
import app.exit.RuntimeStateStore
import app.kiosk.StateTransform
import app.actions.StateAction
import app.state.PlayerStateOps
import com.beldeno.player.PlayerApp
import com.beldeno.player.boot.HeartbeatReceiver
import java.io.File

/**
 * Restart bookkeeping for the player: decides whether a restart is still allowed,
 * records restart state and restarts the process with a return alarm.
 */
object Watchdog {

    /**
     * Returns false when a restart must be skipped. For example, self-restarts at 10, 20, 30 and
     * 50 minutes ago count 4 and block it, while one exactly 3_600_000 ms ago falls outside the
     * window.
     */
    @JvmStatic
    fun shouldRecover(context: Context, log: Boolean): Boolean {
        val store = stateStore(context)
        val state = store.load()
        val now = System.currentTimeMillis()
        // A pending restart or 4 self-restarts within the last hour block another restart.
        val thirdRestart = PlayerStateOps.isRestartPending(state, now) ||
            state.selfRestarts.count { it in (now - 3_599_999L)..now } >= 4
        if (thirdRestart && log)
            context.eventLogger()?.log(
                "restart",
                if (PlayerStateOps.isRestartPending(state, now))
                    "this device did not come back from a recent restart: rebuilt the page instead"
                else "4 restarts within the hour: rebuilt the page instead"
            )
        return !thirdRestart
    }

    @JvmStatic
    fun recordRestart(context: ContextWrapper, retrying: Boolean) {
        val store = stateStore(context)
        val before = store.load()
        val action = StateTransform(2, retrying)
        val after = action.invoke(before) as RuntimeState
        // An unchanged state skips both the write and the log.
        if (after == before) return
        store.update(action)
        // Logs only when restartUnsafe goes from false to true, so later calls while it is already
        // set stay silent.
        if (after.restartUnsafe && !before.restartUnsafe) context.eventLogger()?.log(
            "restart", "the player did not come back within 30 min of a restart: for the next 24 h " +
                "this device recovers with a new page instead of a restart",
        )
    }

    @JvmStatic
    fun restartApp(context: Context, reason: String?) {
        val store = stateStore(context)
        // The edit is saved before the alarm and exit, so it exists when the process is gone.
        store.update(StateAction(7, reason))
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(
            context, 2, Intent(context, HeartbeatReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Uses elapsed realtime to match ELAPSED_REALTIME_WAKEUP, so wall-clock changes do not
        // shift the alarm.
        val at = SystemClock.elapsedRealtime() + 3_000L
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
        } catch (e: SecurityException) {
            // Exact alarms are not permitted: fall back to an inexact one.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
                .onFailure { Log.w("ReturnAlarm", "could not arm the return alarm", it) }
        }
        // Runs even if neither alarm could be armed.
        Runtime.getRuntime().exit(0)
    }

    @JvmStatic
    fun stateStore(context: Context): RuntimeStateStore {
        val app = context.applicationContext as? PlayerApp
        // Falls back to a separate store on the same runtime.json when the app's own store is
        // unavailable.
        return if (app != null && app.storesReady) app.runtimeStore
        else RuntimeStateStore(File(context.filesDir, "runtime.json"))
    }

    /**
     * Null unless the application is a started PlayerApp, which turns every log call into a no-op.
     */
    private fun Context.eventLogger() =
        (applicationContext as? PlayerApp)?.takeIf { it.eventLogReady }?.eventLog
}
