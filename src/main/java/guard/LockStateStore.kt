/*
 * The kiosk's status (lock) mode: "off", "soft" or "hard". setMode puts it into ProcessGuard.mode
 * and the runtime state's kioskMode and, for soft and hard, pins the activity with lock task mode;
 * off unpins it. isDeviceOwner tells whether this app owns the device.
 */
package guard

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.util.Log
import app.exit.RuntimeState
import app.watchdog.GuardMode
import app.watchdog.ProcessGuard

class LockStateStore(private val activity: Activity) {

    val mode: String get() = (ProcessGuard.mode.get() as GuardMode).name.lowercase()

    fun setMode(mode: String) {
        val guardMode = guardModeOf(mode)
        ProcessGuard.mode.set(guardMode)
        ProcessGuard.runtimeStore?.update {
            RuntimeState.copy(it, null, guardMode.name.lowercase(), 0, false, 0L, false, 0, false, null, 0L, null,
                0L, 0L, 0L, 0, false, 0, 0L, 0L, null, null, 0x7FFFFD)
        }
        activity.runOnUiThread {
            try {
                if (guardMode == GuardMode.OFF) activity.stopLockTask() else activity.startLockTask()
            } catch (t: Throwable) {
                Log.w("LockStateStore", "could not switch lock task mode to $guardMode", t)
            }
        }
    }

    fun isDeviceOwner(): Boolean =
        (activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(activity.packageName)

    companion object {
        /** The GuardMode that [mode] names, in any case; OFF for any other value. */
        fun guardModeOf(mode: String?): GuardMode =
            GuardMode.values().firstOrNull { it.name.equals(mode, ignoreCase = true) } ?: GuardMode.OFF
    }
}
