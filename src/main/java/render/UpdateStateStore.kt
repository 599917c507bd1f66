/*
 * The updater's persistent state: UpdaterState in updates/state.json, read and written through
 * UpdaterStateSerializer with the shared JSON settings. Every read goes to the file, so any number
 * of holders over the same file agree. A missing or unreadable file reads as a fresh state.
 */
package render

import android.util.Log
import app.installer.UpdateChecks
import app.installer.UpdaterState
import com.beldeno.player.PlayerApp
import installer.UpdaterStateSerializer
import jsonconfig.JsonDefaults
import java.io.File

class UpdateStateStore(val file: File) {

    @Synchronized
    fun load(): UpdaterState {
        if (!file.exists()) return UpdaterState()
        return try {
            JsonDefaults.defaultJson.decodeFromString(UpdaterStateSerializer.INSTANCE, file.readText()) as UpdaterState
        } catch (t: Throwable) {
            Log.w("UpdaterState", "unreadable ${file.name}; starting from a fresh state", t)
            UpdaterState()
        }
    }

    @Synchronized
    fun save(state: UpdaterState) {
        file.parentFile?.mkdirs()
        file.writeText(JsonDefaults.defaultJson.encodeToString(UpdaterStateSerializer.INSTANCE, state))
    }

    /**
     * Counts one more start of the version an update installed while it awaits the page's
     * confirmation; [started] false counts nothing.
     */
    @Synchronized
    fun countStart(started: Boolean) {
        val state = load()
        if (started && UpdateChecks.matchesVersion(state, "0.2.0")) {
            save(UpdaterState.copy(state, null, null, null, null, null, state.postUpdateAttempts + 1, 0L, null, null,
                0L, PlayerApp.buildCode, 0, 0L, null, 0x3BDF))
        }
    }
}
