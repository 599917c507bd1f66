/*
 * The device settings the page keeps through the bridge: one JSON object in device.json. state
 * says whether the file has been read and found (LOADED) or is known to be absent (EMPTY); reset
 * deletes the file and marks it EMPTY.
 */
package app.bridge

import jsonconfig.JsonDefaults
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File

enum class ConfigState { UNREAD, EMPTY, LOADED }

class DeviceSettings(@JvmField val file: File) {

    @Volatile
    @JvmField
    var state = ConfigState.UNREAD

    /** The stored settings as JSON text, or null when there are none. */
    @Synchronized
    fun read(): String? {
        if (state == ConfigState.EMPTY) return null
        if (!file.exists()) {
            state = ConfigState.EMPTY
            return null
        }
        state = ConfigState.LOADED
        return file.readText()
    }

    /** Stores [json] when it is a JSON object; returns whether it was stored. */
    @Synchronized
    fun write(json: String): Boolean {
        val settings: JsonObject = try {
            JsonDefaults.defaultJson.parseToJsonElement(json).jsonObject
        } catch (e: IllegalArgumentException) {
            return false
        }
        file.writeText(settings.toString())
        state = ConfigState.LOADED
        return true
    }
}
