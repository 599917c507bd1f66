/*
 * Small app-wide checks and state steps that several parts share: starting the watchdog, whether
 * auto-recovery is on (the recovery-off marker), whether the app is ready or an operator present,
 * and the restart-attempt rules over RuntimeState.
 */
package app.state

import android.content.Context
import app.exit.RuntimeState
import app.watchdog.GuardMode
import app.watchdog.ProcessGuard
import com.beldeno.player.PlayerApp
import com.beldeno.player.boot.WatchdogService
import java.io.File

object PlayerStateOps {

    @JvmStatic
    fun startWatchdog(context: Context) {
        WatchdogService.start(context)
    }

    /** Auto-recovery is on unless the service menu left the recovery-off marker. */
    @JvmStatic
    fun recoveryEnabled(context: Context): Boolean = !File(context.filesDir, "recovery-off").exists()

    /** The app's stores and event log are up. */
    @JvmStatic
    fun isReady(context: Context): Boolean {
        val app = context.applicationContext as? PlayerApp ?: return false
        return app.storesReady && app.eventLogReady
    }

    /**
     * Someone tends the device: the kiosk is not locked (status mode off), so an update may take
     * the screen away for a moment.
     */
    @JvmStatic
    fun isOperatorPresent(context: Context): Boolean = ProcessGuard.mode.get() == GuardMode.OFF

    /** A restart that did not come back is still held against this device (the 24 h mark). */
    @JvmStatic
    fun isRestartPending(state: RuntimeState, now: Long): Boolean =
        state.restartUnsafe && isRestartAttemptFresh(state, now)

    /** The restart-unsafe mark was set by this build less than a day ago, and not in the future. */
    @JvmStatic
    fun isRestartAttemptFresh(state: RuntimeState, now: Long): Boolean =
        state.restartUnsafeVersionCode == PlayerApp.buildCode && now >= state.restartUnsafeAt &&
            now - state.restartUnsafeAt < 24 * 60 * 60 * 1000L

    /** Clears the recorded restart attempt: its time, boot, pid and shown time. */
    @JvmStatic
    fun resetRestartAttempt(state: RuntimeState): RuntimeState = RuntimeState.copy(
        state, null, null, 0, false, 0L, false, 0, false, null, 0L, null, 0L, 0L, 0L, 0,
        false, 0, 0L, 0L, null, null, 7225343,
    )
}
