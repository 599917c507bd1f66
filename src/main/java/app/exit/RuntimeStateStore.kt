/*
 * The runtime state's file store: runtime.json read and written as RuntimeState through
 * RuntimeStateSerializer with the shared JSON settings. A missing or unreadable file reads as a
 * fresh state; update applies a state function under the store's lock and writes only a changed
 * result.
 */
package app.exit

import android.util.Log
import jsonconfig.JsonDefaults
import java.io.File

class RuntimeStateStore(val file: File) {

    @Synchronized
    fun load(): RuntimeState {
        if (!file.exists()) return RuntimeState()
        return try {
            JsonDefaults.defaultJson.decodeFromString(RuntimeStateSerializer.INSTANCE, file.readText()) as RuntimeState
        } catch (t: Throwable) {
            Log.w("RuntimeStateStore", "unreadable ${file.name}; starting from a fresh state", t)
            RuntimeState()
        }
    }

    /** Applies [transform] to the stored state and saves the result; returns what is stored. */
    @Synchronized
    fun update(transform: (RuntimeState) -> Any?): RuntimeState {
        val before = load()
        val after = transform(before) as RuntimeState
        if (after != before) {
            file.parentFile?.mkdirs()
            // Written beside the file and renamed over it, so a crash mid-write leaves the old state.
            val part = File(file.path + ".part")
            part.writeText(JsonDefaults.defaultJson.encodeToString(RuntimeStateSerializer.INSTANCE, after))
            if (!part.renameTo(file)) {
                file.writeText(part.readText())
                part.delete()
            }
        }
        return after
    }

    companion object {
        /** The pendingBootReason a self-update leaves for the next start. */
        const val CAUSE_SUSPENDED_SELF_UPDATE = "self-update"
    }
}
