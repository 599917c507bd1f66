/*
 * The app's event log: the newest entries (time, category, message) kept in memory for the page's
 * service view, each also written to logcat. snapshot gives the entries oldest first as JSON
 * objects, the form the bridge returns.
 */
package app.events

import android.util.Log
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class EventLogger(private val capacity: Int = 200) {

    internal val entries = ArrayDeque<JsonObject>()

    fun log(category: String, message: String) {
        Log.i("Events", "$category: $message")
        val entry = JsonObject(
            linkedMapOf(
                "at" to JsonPrimitive(System.currentTimeMillis()),
                "category" to JsonPrimitive(category),
                "message" to JsonPrimitive(message),
            )
        )
        synchronized(entries) {
            entries.addLast(entry)
            while (entries.size > capacity) entries.removeFirst()
        }
    }
}

/** The logged entries, oldest first. */
fun EventLogger.snapshot(): List<JsonObject> = synchronized(entries) { entries.toList() }
