/*
 * Detects a hung main thread with a ping-and-answer handshake around the activity's shared
 * pingSentAt stamp. Each run either stamps a fresh ping and posts a PingAnswer to mainHandler,
 * waits, or declares the thread stuck. A new ping goes out only when the stamp is back at zero;
 * until then, every run measures against the old stamp. The watchdog reposts itself on
 * watchdogHandler at the end of every run, so a single initial post keeps it cycling.
 */
package app.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import support.KioskSupport
import app.exit.HeartbeatState
import app.watchdog.ProcessGuard
import com.beldeno.player.KioskActivity
import com.beldeno.player.boot.HeartbeatReceiver

// Runs every five seconds and pings the main thread. A ping that stays
// unanswered for sixty seconds marks the main thread as stuck; this is acted on
// once per activity, and only while ProcessGuard is active. Where recovery is
// allowed, a return alarm is armed, the kiosk activity is started again and
// this process is killed; otherwise the stall is only reported.
@Suppress("DEPRECATION")
class MainThreadWatchdog : Runnable {

    /**
     * All three are set by the constructor, and run dereferences each with !!, so they must stay
     * non-null while the watchdog is posted.
     */
    var activity: KioskActivity? = null
    var mainHandler: Handler? = null
    var watchdogHandler: Handler? = null

    constructor(activity: KioskActivity, mainHandler: Handler, watchdogHandler: Handler) {
        this.activity = activity
        this.mainHandler = mainHandler
        this.watchdogHandler = watchdogHandler
    }

    override fun run() {
        // Uptime does not advance in deep sleep, so time spent asleep never counts toward a stall.
        val now = SystemClock.uptimeMillis()
        val activity = this.activity!!
        val pingSentAt = activity.pingSentAt
        val sent = pingSentAt.get()
        // With a stamp of 0, the stamp becomes now and a ping is sent. With a stamp of 10,000 and
        // now at 65,000, 55 s have passed, so it waits; at 70,000 the thread is stuck.
        val state = if (sent == 0L) {
            pingSentAt.set(now)
            HeartbeatState.PING
        } else if (now - sent >= 60 * 1000L) {
            HeartbeatState.STUCK
        } else {
            HeartbeatState.WAIT
        }
        when (state) {
            HeartbeatState.PING -> mainHandler!!.post(PingAnswer(activity, activity.pingSentAt.get()))
            HeartbeatState.STUCK -> {
                val last = activity.pingSentAt.get()
                // The stamp is read again, and if it was cleared in the meantime the stall is
                // reported as 0 ms.
                val stalledMs = if (last == 0L) 0L else now - last
                // mainThreadStuck is set on the first stuck verdict, so later stuck runs for this
                // activity only reschedule.
                if (!activity.mainThreadStuck) {
                    // If the display state cannot be read, the screen is assumed to be on.
                    val interactive = try {
                        (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
                    } catch (t: Throwable) {
                        Log.w("DisplayState", "could not read display state; assuming on", t)
                        true
                    }
                    if (interactive || ProcessGuard.active.get()) {
                        if (ProcessGuard.active.get()) {
                            activity.mainThreadStuck = true
                            val secs = stalledMs / 1000
                            Log.e("KioskActivity", "main thread has not answered for ${secs}s")
                            // The check may end with a null result, and that still lets recovery
                            // go ahead; only Boolean false stops it.
                            val withinRecovery = activity.callWithTimeout(KioskTask(activity, 17)) != false
                            if (KioskSupport.canDrawOverlays(activity) && withinRecovery) {
                                activity.callWithTimeout(StuckMainThreadNotifier(activity, secs, 1))
                                // Both the notice and the runtime mark run before killProcess,
                                // since nothing after that call executes.
                                activity.callWithTimeout(KioskTask(activity, 18))
                                val alarm = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                // A fixed request code with FLAG_UPDATE_CURRENT reuses one
                                // PendingIntent, so a repeat arming replaces the earlier return
                                // alarm.
                                val pending = PendingIntent.getBroadcast(activity, 2, Intent(activity, HeartbeatReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                                // The alarm fires 3 s later: with elapsedRealtime at 500,000 it
                                // goes off at 503,000.
                                val at = SystemClock.elapsedRealtime() + 3 * 1000
                                // Exact alarms can be refused with a SecurityException; the
                                // inexact idle-allowed alarm is then tried instead.
                                try {
                                    alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending)
                                } catch (_: SecurityException) {
                                    try {
                                        alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending)
                                    } catch (t: Throwable) {
                                        Log.w("ReturnAlarm", "could not arm the return alarm", t)
                                    }
                                }
                                activity.startActivity(Intent(activity, KioskActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                Process.killProcess(Process.myPid())
                            } else {
                                activity.callWithTimeout(StuckMainThreadNotifier(activity, secs, 0))
                            }
                        }
                    }
                }
            }
            HeartbeatState.WAIT -> {}
        }
        // Reposted after every branch; only a run that ends in killProcess never gets here.
        watchdogHandler!!.postDelayed(this, 5 * 1000)
    }
}
