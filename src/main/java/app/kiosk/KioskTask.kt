/*
 * Bundles many small kiosk operations behind one callable: each instance is bound to an activity
 * and an integer mode, and invoke runs that mode's branch and returns its result, or Unit for
 * branches that only act. Some branches report status as compact JSON strings built with the
 * shared default Json settings. Others construct collaborators such as the installer strategy,
 * device store or watchdogs, post work to the UI thread, or open a system settings screen.
 * Instances nest: mode 15 hands a mode-16 task to the key gestures as their escape-dialog host,
 * and the main-thread watchdog runs modes 17 and 18 through KioskActivity.callWithTimeout.
 */
package app.kiosk

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.actions.StateAction
import app.device.isLowRamDevice
import app.events.snapshot
import app.exit.RuntimeStateStore
import app.installer.InstallerStrategy
import recovery.RecoveryState
import app.bridge.DeviceSettings
import guard.LockStateStore
import app.watchdog.ProcessGuard
import app.watchdog.Watchdog
import app.watchdog.WatchdogConfig
import support.KioskSupport
import com.beldeno.player.KioskActivity
import com.beldeno.player.PlayerApp
import jsonconfig.JsonDefaults
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

/**
 * Each instance is fixed to one mode at construction, and invoke can be called repeatedly; every
 * call reruns that mode's branch against the activity's current state.
 */
class KioskTask : () -> Any? {

    val activity: KioskActivity
    val mode: Int

    constructor(activity: KioskActivity, mode: Int) {
        this.activity = activity
        this.mode = mode
    }

    override fun invoke(): Any? {
        return when (mode) {
            0 -> {
                KioskSupport.bridgeScript(activity.bridgeToken)
            }

            1 -> {
                // The linked map keeps insertion order, so the JSON lists keys in the order
                // written here. canGrantRecovery is true when the grant is already held, when the
                // SDK is below 29, or when the device is not low-RAM; for example, SDK 30 on a
                // low-RAM device without the grant gives false.
                JsonDefaults.defaultJson.encodeToString(JsonObject.serializer(), JsonObject(linkedMapOf(
                        "androidRelease" to JsonPrimitive(Build.VERSION.RELEASE),
                        "androidSdk" to JsonPrimitive(Build.VERSION.SDK_INT),
                        "model" to JsonPrimitive("${Build.MANUFACTURER} ${Build.MODEL}"),
                        "shellVersion" to JsonPrimitive("0.2.0"),
                        "deviceOwner" to JsonPrimitive(activity.statusStore.isDeviceOwner()),
                        "canRecover" to JsonPrimitive(KioskSupport.canDrawOverlays(activity)),
                        "recoveryOff" to JsonPrimitive(File(activity.filesDir, "recovery-off").exists()),
                        "canGrantRecovery" to JsonPrimitive(KioskSupport.canDrawOverlays(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !activity.isLowRamDevice()),
                        "lowRam" to JsonPrimitive(activity.isLowRamDevice()),
                        // A restart-unsafe mark counts for one day after it was set.
                        "restartUnsafe" to JsonPrimitive(
                            ((activity.applicationContext as? PlayerApp)
                                ?.takeIf { it.storesReady }?.runtimeStore
                                ?: RuntimeStateStore(File(activity.filesDir, "runtime.json")))
                                .load()
                                .let {
                                    // The runtime state comes from the application's store when it
                                    // has one, and otherwise from a fresh RuntimeStateStore opened
                                    // directly on runtime.json in filesDir.
                                    val now = System.currentTimeMillis()
                                    // A mark stamped later than now is ignored. Set at time T, it
                                    // reads true at T plus 23 hours and false at T plus 25 hours,
                                    // because the difference must stay below 86,400,000 ms.
                                    it.restartUnsafe && it.restartUnsafeVersionCode == PlayerApp.buildCode && now >= it.restartUnsafeAt && now - it.restartUnsafeAt < 24 * 60 * 60 * 1000L
                                }
                        ),
                        "canInstallUpdates" to JsonPrimitive(activity.installer.canSelfUpdate()),
                        "recoveryRung" to JsonPrimitive(activity.pageRecovery.rung),
                        "freeDiskBytes" to JsonPrimitive(activity.availableDiskBytes()),
                        "webDebugging" to JsonPrimitive(activity.webDebuggingEnabled),
                    )))
            }

            2 -> {
                // Cleared on every call, whether or not a rung gets recorded below.
                activity.pageLoading = false
                val recovery = activity.pageRecovery

                // Remember the rung the page loaded at, once per rung.
                if (recovery.rung != 0 && recovery.rung != recovery.loadedRung) {
                    // With rung 2 and loadedRung 0, loadedRung becomes 2 and one line is logged;
                    // a later load at the same rung 2 logs nothing.
                    recovery.loadedRung = recovery.rung
                    Log.i("PageRecovery", "page loaded while recovering at rung ${recovery.rung}; waiting for a beat")
                }
                Unit
            }

            3 -> {
                activity.rebuilding = false
                Unit
            }

            4 -> {
                activity.availableDiskBytes()
            }

            // Falls back to an empty list when the application is not a PlayerApp or has no event
            // log.
            5 -> {
                (activity.application as? PlayerApp)?.eventLog?.snapshot()
                    ?: emptyList<Any>()
            }

            6 -> {
                // state is null when the application is not a PlayerApp; the fields below then
                // fall back to 0, a JSON null and 0.
                val state = (activity.application as? PlayerApp)?.runtimeStore?.load()
                // lastCrash is cut to its first 200 characters, and a missing crash text stays a
                // JSON null rather than an empty string.
                JsonDefaults.defaultJson.encodeToString(JsonObject.serializer(), JsonObject(linkedMapOf(
                        "recoveries" to JsonPrimitive(state?.recoveries ?: 0),
                        "lastCrash" to JsonPrimitive(state?.lastCrash?.take(200)),
                        "lastCrashAt" to JsonPrimitive(state?.lastCrashAt ?: 0L),
                    )))
            }

            7 -> {
                activity.statusStore.isDeviceOwner()
            }

            8 -> {
                // runOnUiThread only posts or runs the action, so this branch yields Unit, as do
                // modes 16 and the final branch.
                activity.runOnUiThread(KioskAction(activity, 3))
            }

            9 -> {
                try {
                    // The guard deadline is extended before leaving for the settings screen and
                    // set back to 0 if the screen cannot be opened.
                    ProcessGuard.extendDeadline()
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${activity.packageName}"),
                        )
                    )
                    // Only set once startActivity has returned without throwing, so a failed
                    // launch never leaves the activity waiting for a grant.
                    activity.awaitingOverlayPermission = true
                    true
                } catch (t: Throwable) {
                    ProcessGuard.deadlineMs.set(0)
                    Log.w("KioskActivity", "no overlay-permission settings screen on this device", t)
                    false
                }
            }

            10 -> {
                // Each call builds a new strategy; nothing is cached here.
                InstallerStrategy(activity)
            }

            11 -> {
                // Two separate watchdogs are built: the one created first becomes rebuild, and a
                // fresh one becomes reload, so the two never receive the same instance.
                val previous = RenderProcessWatchdog(activity)
                RecoveryState(
                    RenderProcessWatchdog(activity),
                    previous,
                )
            }

            12 -> {
                // A new store over device.json in filesDir is built on every call.
                DeviceSettings(File(activity.filesDir, "device.json"))
            }

            13 -> {
                LockStateStore(activity)
            }

            14 -> {
                try {
                    ProcessGuard.extendDeadline()
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        )
                    )
                    activity.awaitingInstallPermission = true
                    true
                } catch (t: Throwable) {
                    ProcessGuard.deadlineMs.set(0)
                    Log.w("KioskActivity", "no install-permission settings screen on this device", t)
                    false
                }
            }

            15 -> {
                // The host is another KioskTask in mode 16, so each escape gesture posts KioskAction
                // kind 7 to the UI thread.
                WatchdogConfig(
                    KioskTask(activity, 16),
                )
            }

            16 -> {
                activity.runOnUiThread(KioskAction(activity, 7))
            }

            17 -> {
                // The main-thread watchdog treats any result other than false from this call as
                // permission to recover.
                Watchdog.shouldRecover(activity, false)
            }

            18 -> {
                // Uses the same store lookup as the restartUnsafe check in mode 1, so both read
                // and write the same runtime.json.
                val store = (activity.applicationContext as? PlayerApp)?.takeIf { it.storesReady }
                    ?.runtimeStore
                    ?: RuntimeStateStore(File(activity.filesDir, "runtime.json"))
                store.update(StateAction(7, "main-thread-stuck"))
                Unit
            }

            19 -> {
                activity.restartActivity(null)
            }

            else -> {
                // Any mode outside 0 to 19, including a negative one, ends here.
                activity.runOnUiThread(KioskAction(activity, 5))
            }
        }
    }
}
