/*
 * Groups a few application-level queries behind one callable chosen by kind: a liveness verdict,
 * the loaded runtime state, free disk bytes and an event-log snapshot. The liveness check compares
 * PageHeartbeat.lastBeatAt with PageHeartbeat.clock().
 */
package app.kiosk

import android.content.Context
import android.os.PowerManager
import android.os.StatFs
import android.util.Log
import app.events.snapshot
import app.exit.PageHeartbeat
import app.watchdog.ProcessGuard
import com.beldeno.player.PlayerApp

class PlayerAppTask : () -> Any? {

    val app: PlayerApp
    val kind: Int

    constructor(app: PlayerApp, kind: Int) {
        this.app = app
        this.kind = kind
    }

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // Healthy unless the display is on or an operation is in flight
                // and no heartbeat came for a minute.
                var healthy = true
                // A failed read counts as display on, which makes the health check stricter.
                val interactive = try {
                    (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
                } catch (t: Throwable) {
                    Log.w("DisplayState", "could not read display state; assuming on", t)
                    true
                }
                // With the screen off and no operation in flight, the result is healthy no matter
                // how old the beat is.
                if (interactive || ProcessGuard.active.get()) {
                    val last = PageHeartbeat.lastBeatAt.get()
                    // A beat of 0 becomes Long.MAX_VALUE, which means unhealthy. A beat 30 s old
                    // is healthy, and one exactly 60 s old is not.
                    if ((if (last == 0L) Long.MAX_VALUE else PageHeartbeat.clock() - last) >= 60 * 1000L) {
                        healthy = false
                    }
                }
                healthy
            }

            1 -> {
                app.runtimeStore.load()
            }

            2 -> {
                try {
                    val stat = StatFs(app.filesDir.absolutePath)
                    // -1 marks a failed read, which cannot be confused with a real byte count.
                    stat.availableBytes
                } catch (t: Throwable) {
                    Log.w("PlayerApp", "could not read free disk space", t)
                    -1L
                }
            }

            else -> {
                // Every kind other than 0, 1 or 2 returns this snapshot.
                app.eventLog.snapshot()
            }
        }
    }
}
