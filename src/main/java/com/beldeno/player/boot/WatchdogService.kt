/*
 * The supervisor: a foreground service whose tick (DeferredAction kind 3, every 10 s) brings
 * KioskActivity back when it is gone and recovery is on, and runs the shell channel's check-in
 * every 5 minutes. While it runs, ProcessGuard is active.
 */
package com.beldeno.player.boot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import app.scheduler.DeferredAction
import app.state.PlayerStateOps
import app.watchdog.ProcessGuard
import app.watchdog.Watchdog
import com.beldeno.player.KioskActivity
import com.beldeno.player.PlayerApp
import com.beldeno.player.R

class WatchdogService : Service() {

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /** elapsedRealtime of the last shell-channel check-in started by the tick. */
    @JvmField
    var lastShellCheckAt = 0L

    private val tick = DeferredAction(3, this)

    override fun onCreate() {
        super.onCreate()
        ProcessGuard.active.set(true)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.watchdog_channel), NotificationManager.IMPORTANCE_MIN)
        )
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle(getString(R.string.watchdog_running))
                .build(),
        )
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        ProcessGuard.active.set(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The foreground notification's id. */
        const val NOTIFICATION_ID = 1
        private const val CHANNEL = "watchdog"

        @JvmStatic
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, WatchdogService::class.java))
        }

        /**
         * Brings KioskActivity back when none is alive, recovery is on, the guard is healthy and
         * not suspended, no relaunch is under way, and the player is meant to be running. Each tick
         * also weighs the last restart through Watchdog.recordRestart.
         */
        @JvmStatic
        fun supervise(service: WatchdogService) {
            if (!PlayerStateOps.recoveryEnabled(service) || !ProcessGuard.isHealthy() || ProcessGuard.suspended.get()) return
            // While no activity is alive the supervisor is retrying; a restart that has not come back
            // within 30 min of that marks restarts unsafe.
            Watchdog.recordRestart(service, !ProcessGuard.activityAlive.get())
            if (ProcessGuard.activityAlive.get() || ProcessGuard.restartPending.get()) return
            if (Watchdog.stateStore(service).load().desiredState != "running") return
            (service.application as? PlayerApp)?.takeIf { it.eventLogReady }?.eventLog
                ?.log("watchdog", "the player was gone: brought it back")
            service.startActivity(Intent(service, KioskActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
