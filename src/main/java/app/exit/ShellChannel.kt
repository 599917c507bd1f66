/*
 * The shell channel: the app's periodic check-in with the device API. The page sets the
 * credentials (ShellCredentialsUpdater, stored as JSON in [file]); every five minutes
 * WatchdogService runs [exchange], which POSTs the device report to <apiUrl>/checkin with the
 * bearer token and records the API's Response. Without credentials nothing is sent.
 */
package app.exit

import android.util.Log
import app.events.EventLogger
import app.kiosk.PlayerAppTask
import com.beldeno.player.PlayerApp
import jsonconfig.JsonDefaults
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class ShellChannel(
    private val app: PlayerApp,
    @JvmField val file: File,
    @JvmField val events: EventLogger,
) {
    /** Null until read from [file], and after a reset. Changed under this object's lock. */
    @Volatile
    @JvmField
    var credentials: Credentials? = null

    /** The API's last answer. */
    @Volatile
    var lastResponse: Response? = null

    private var read = false

    @Synchronized
    fun current(): Credentials? {
        if (!read) {
            read = true
            if (credentials == null && file.exists()) {
                credentials = try {
                    JsonDefaults.defaultJson.decodeFromString(Credentials.Companion.serializer(), file.readText()) as Credentials
                } catch (t: Throwable) {
                    Log.w(TAG, "unreadable channel credentials", t)
                    null
                }
            }
        }
        return credentials
    }

    /** The device report: health, runtime state, free disk and the event log. */
    fun report(): JsonObject = JsonObject(
        linkedMapOf(
            "healthy" to JsonPrimitive(PlayerAppTask(app, 0)() as Boolean),
            "state" to JsonDefaults.defaultJson.encodeToJsonElement(RuntimeStateSerializer.INSTANCE, PlayerAppTask(app, 1)()),
            "freeDiskBytes" to JsonPrimitive(PlayerAppTask(app, 2)() as Long),
            "events" to JsonArray((PlayerAppTask(app, 3)() as List<*>).filterIsInstance<JsonElement>()),
        )
    )

    fun exchange() {
        val credentials = current() ?: return
        try {
            val conn = URL(credentials.apiUrl + "/checkin").openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer " + credentials.token)
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(report().toString().toByteArray()) }
                check(conn.responseCode in 200..299) { "check-in HTTP ${conn.responseCode}" }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val response = JsonDefaults.defaultJson.decodeFromString(Response.Companion.serializer(), body) as Response
                lastResponse = response
                events.log("channel", "check-in answered: ok=${response.ok}")
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "check-in failed", t)
            events.log("channel", "check-in failed: ${t.javaClass.simpleName}: ${t.message}".take(200))
        }
    }

    companion object {
        private const val TAG = "ShellChannel"
    }
}
