/*
 * What KioskActivity hands the bridge for the page's commands: the settings store, the version,
 * and callbacks that read the activity's current state or act on it. Each callback reads the
 * fields when it is called, never a copy taken at construction.
 */
package bridge

import app.bridge.DeviceSettings
import guard.LockStateStore
import version.FixedVersion

class HostCommands(
    val settings: DeviceSettings,
    val version: FixedVersion,
    val webDebugging: () -> Boolean,
    val freeDiskBytes: () -> Long,
    val rebuild: () -> Unit,
    val reload: (Boolean) -> Unit,
    val showOffline: () -> Unit,
    val loadStage: () -> Int,
    val logEvent: (String, String) -> Any?,
    val pageLoading: () -> Boolean,
    val mainThreadResponsive: () -> Boolean,
    val restart: (String) -> Unit,
    val statusStore: () -> LockStateStore,
    val setWebDebugging: (Boolean) -> Unit,
    val clock: () -> Long,
)
