/*
 * Hears the update state UpdateController marks unhealthy and tells the event log.
 */
package listener

import app.installer.UpdaterState
import com.beldeno.player.PlayerApp

class StateChangeListener(private val app: PlayerApp) : (UpdaterState) -> Unit {

    override fun invoke(state: UpdaterState) {
        if (app.eventLogReady) {
            app.eventLog.log("update", "${state.pendingVersion} ${state.lastResult}: versions ${state.poisonedVersions} are not offered again")
        }
    }
}
