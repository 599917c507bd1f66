/*
 * Runs the update cycle. A check fetches the manifest, records the fetch result in the persisted
 * update state and decides eligibility from version, poisoned codes, attempt limits and backoff.
 * When eligible, it either reports that an operator is needed or starts installUpdate on a single
 * worker thread, guarded by the busy flag. installUpdate downloads into a .part file, verifies its
 * SHA-256, renames it into place and records the attempt before calling the installer. On failure
 * it classifies the error into the network, environment or build counters that later eligibility
 * checks read.
 */
package app.installer

import android.os.StatFs
import android.util.Log
import app.exit.RuntimeStateStore
import app.state.PlayerStateOps
import render.UpdateStateStore
import app.watchdog.ProcessGuard
import com.beldeno.player.PlayerApp
import jsonconfig.JsonDefaults
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Checks for, downloads, verifies and installs OTA updates.
 *
 * The latest.json manifest is fetched, checked against the persisted update
 * state, and an eligible APK is downloaded, verified by SHA-256 and handed to
 * the installer on a background thread.
 */
class OtaUpdater(
    @JvmField val app: PlayerApp,
    private val updateController: UpdateController,
) : JsonStateStore {
    /**
     * Only the version code enters the "newer" comparison in isUpdateEligible; the name is only
     * reported in payloads and logs.
     */
    val currentVersionName = "0.2.0"
    val currentVersionCode = 200

    // The MANIFEST_URL_SETTING system property points runs at another server.
    private val manifestUrl: String
        get() = System.getProperty(MANIFEST_URL_SETTING) ?: "https://updates.example/signage-app/android/latest.json"

    // Each load, copy and save of the state holds the store's monitor, which its load and save
    // also take, so a check and an install on different threads keep each other's changes.
    /** Persisted update state: last results, backoff counters and the last manifest fetch. */
    @JvmField val stateStore = UpdateStateStore(File(app.filesDir, "updates/state.json"))

    /**
     * canSelfUpdate decides whether a check may install without a person and whether payloads flag
     * needsOperator.
     */
    private val installer = InstallerStrategy(app)
    /**
     * Every timestamp saved to the state and every backoff comparison reads this clock, so attempt
     * times and "now" share one time base.
     */
    @JvmField val clock: () -> Long = { System.currentTimeMillis() }

    // Download + apply run on a single background thread, never on the main thread.
    private val executor = Executors.newSingleThreadExecutor()

    // Set while an apply is in flight so further checks don't start a second download.
    @JvmField val busy = AtomicBoolean(false)

    // The last good manifest fetched, so the payloads can describe
    // known availability between checks.
    @Volatile
    @JvmField
    var latestManifest: UpdateManifest? = null

    @Volatile
    @JvmField
    var lastSilentInstallAt: Long? = null

    /**
     * A check from the page is a full non-forced, non-operator check, including a network fetch of
     * the manifest, and returns its result payload.
     */
    override fun checkForUpdate(): JsonObject = runCheck(force = false, fromOperator = false)

    /**
     * Posts an update check task to the host handler, then prunes stale APKs. The file with the
     * current version code is kept, as is any file without the signage-app- prefix. The pruning
     * holds busy, so it is skipped while an install downloads or hands over its APK, and no
     * install starts while it runs.
     */
    override fun confirmUpdate() {
        updateController.handler.post(UpdateCheckTask(updateController, 1))
        if (!busy.compareAndSet(false, true)) return
        try {
            // Drop APKs left over from other versions in both update folders.
            val keep = "signage-app-$currentVersionCode.apk"
            // installUpdate writes to the cache folder, but both folders are swept. A folder that does
            // not exist makes listFiles return null and is skipped.
            for (dir in listOf(File(app.cacheDir, "updates"), File(app.filesDir, "updates"))) {
                val files = dir.listFiles() ?: continue
                files
                    .filter { it.name.startsWith("signage-app-") && it.name != keep }
                    .forEach { it.delete() }
            }
        } finally {
            busy.set(false)
        }
    }

    /**
     * Each call reads the state fresh from disk. Optional fields are added only when set, while
     * lastFetchAt is always present and is 0 when no fetch has succeeded.
     */
    override fun updateStatus(): JsonObject {
        val snap = stateStore.load()
        return buildJsonObject {
            // what happened with the last attempt
            snap.pendingVersion?.let { put("pendingVersion", JsonPrimitive(it)) }
            snap.lastResult?.let { put("lastResult", JsonPrimitive(it)) }
            snap.rolledBack?.let { put("rolledBack", JsonPrimitive(it)) }
            put("currentVersion", JsonPrimitive(currentVersionName))

            // channel health
            put("lastFetchAt", JsonPrimitive(snap.lastFetchAt))
            snap.lastFetchError?.let { put("lastFetchError", JsonPrimitive(it)) }
            // channelUnreachable appears only when isFetchStale holds, so it is absent within 48
            // hours of a successful fetch.
            if (isFetchStale(snap)) put("channelUnreachable", JsonPrimitive(true))

            if (!installer.canSelfUpdate()) put("needsOperatorToInstall", JsonPrimitive(true))
            put("busy", JsonPrimitive(busy.get()))
        }
    }

    /**
     * Availability uses force = true, so it ignores attempt limits and backoff. A version that is
     * newer and not poisoned shows as available even while retries are held back.
     */
    override fun updateAvailability(): JsonObject {
        val snap = stateStore.load()
        val manifest = latestManifest
        val availability = manifest != null && isUpdateEligible(manifest, snap, force = true)
        return buildJsonObject {
            put("available", JsonPrimitive(availability))
            put("currentVersion", JsonPrimitive(currentVersionName))
            if (availability && manifest != null) {
                put("availableVersion", JsonPrimitive(manifest.versionName))
            }
            // needsOperator is added when an update is available and either the installer cannot
            // self-update or no operator is present.
            if (availability && (!installer.canSelfUpdate() || !PlayerStateOps.isOperatorPresent(app))) {
                put("needsOperator", JsonPrimitive(true))
            }
            // The channel fields appear only when stale; otherwise the payload carries no fetch
            // details.
            if (isFetchStale(snap)) {
                put("channel", JsonPrimitive("unreachable"))
                put("lastFetchAt", JsonPrimitive(snap.lastFetchAt))
                snap.lastFetchError?.let { put("lastFetchError", JsonPrimitive(it)) }
            }
        }
    }

    /**
     * Only raises the host's checking flag; it runs no check itself.
     */
    override fun setUpdateChecking() {
        updateController.checking.set(true)
    }

    /** Fetch latest.json and parse it. */
    @Throws(Exception::class)
    fun fetchManifest(): UpdateManifest {
        // Both timeouts are 15 seconds. A non-2xx status fails the check() below with an
        // IllegalStateException, which runCheck catches and records as lastFetchError.
        val conn = URL(manifestUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        try {
            conn.requestMethod = "GET"
            check(conn.responseCode in 200..299) { "manifest HTTP ${conn.responseCode}" }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The whole body is read into memory and decoded with the shared JSON settings. A
            // parse failure throws to runCheck like a network error.
            return JsonDefaults.defaultJson.decodeFromString(UpdateManifest.Companion.serializer(), body) as UpdateManifest
        } finally {
            conn.disconnect()
        }
    }

    /** Download the APK to [apk] (a fresh temp file owned by this caller). */
    @Throws(Exception::class)
    private fun downloadApk(
        apk: File,
        url: String,
    ) {
        // The read timeout is 60 seconds, longer than for the manifest, because of the larger
        // body. Reading responseCode sends the request.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        try {
            // HttpStatusException is classified as a network failure in installUpdate, so bad
            // statuses feed the network backoff.
            if (conn.responseCode !in 200..299) {
                throw HttpStatusException("APK HTTP ${conn.responseCode}")
            }
            conn.inputStream.use { input ->
                apk.outputStream().use { output -> input.copyTo(output) }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Require free space in [dir] of twice the expected download size. */
    @Throws(InsufficientSpaceException::class)
    private fun ensureFreeSpace(
        dir: File,
        expectedSize: Long?,
    ) {
        // With no size in the manifest the requirement is 8 MiB × 2 = 16 MiB. A 10 MiB APK needs
        // more than 20 MiB free, because equality also fails.
        val required = (expectedSize ?: DEFAULT_APK_SIZE_BYTES) * FREE_SPACE_MULTIPLIER
        val available = StatFs(dir.absolutePath).availableBytes
        if (available <= required) {
            throw InsufficientSpaceException("not enough free space: $available < $required")
        }
    }

    /** Lower-case hex SHA-256 of [file]'s contents. */
    private fun sha256Hex(file: File): String {
        // The file is streamed in 8 KiB chunks, so large APKs are never held in memory.
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lower-case hex digits, for example 0x0a → "0a". The result is
        // compared ignoring case against the manifest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Downloads the APK for [manifest] (or reuses a cached one whose SHA-256 still
     * matches), verifies it and hands it to the installer. Failures are
     * classified and recorded in the update state.
     */
    fun installUpdate(
        manifest: UpdateManifest,
        force: Boolean,
    ) {
        val code = manifest.versionCode
        val name = manifest.versionName
        // The target name embeds the version code, which is the same pattern confirmUpdate() keeps or
        // deletes. The download goes to a .part sibling so a half-written file never carries the
        // final name.
        val updatesDir = File(app.cacheDir, "updates").apply { mkdirs() }
        val apk = File(updatesDir, "signage-app-$code.apk")
        val part = File(updatesDir, "${apk.name}.part")
        val playerApp = app.applicationContext as? PlayerApp
        try {
            // Reuse a cached APK only while its SHA-256 still matches the manifest.
            if (!apk.exists() || !sha256Hex(apk).equals(manifest.sha256, ignoreCase = true)) {
                ensureFreeSpace(updatesDir, manifest.size)
                downloadApk(part, manifest.url)
                if (!sha256Hex(part).equals(manifest.sha256, ignoreCase = true)) {
                    throw Sha256MismatchException("APK sha256 mismatch")
                }
                // The old APK is removed before the rename. If renameTo still fails, the bytes are
                // copied through memory and the part file is deleted.
                apk.delete()
                if (!part.renameTo(apk)) {
                    apk.writeBytes(part.readBytes())
                    part.delete()
                }
            }
            // the attempt is recorded before the APK goes to the installer
            synchronized(stateStore) {
                stateStore.save(
                    UpdaterState.copy(
                        stateStore.load(), name, "installing", null, null, null, 0, 0L, null, null, clock(), null,
                        0, 0L, null, 0x05DC, // download succeeded: network failures and the mismatch cleared
                    ),
                )
            }
            // The event is logged only when the app context is a PlayerApp and it is ready;
            // otherwise nothing is logged.
            playerApp?.takeIf { it.eventLogReady }?.eventLog?.log(
                "update",
                "requesting install of $name${if (installer.canSelfUpdate()) "" else " (needs a person)"}",
            )
            // move the process guard's mark five minutes ahead while the install runs
            ProcessGuard.installDeadlineMs.set(ProcessGuard.clockSource() + 5 * 60_000L)
            (if (playerApp != null && playerApp.storesReady) playerApp.runtimeStore else RuntimeStateStore(File(app.filesDir, "runtime.json")))
                .update { it.suspendChannel(RuntimeStateStore.CAUSE_SUSPENDED_SELF_UPDATE) }
            // Any throwable from the installer is also caught below and handled like a failed
            // download, including deletion of the APK.
            installer.installApk(apk, code, force)
        } catch (exc: Throwable) {
            // The failure event is logged before cleanup. The part and final APK are both deleted,
            // so the next attempt starts with a fresh download.
            ProcessGuard.installDeadlineMs.set(0L) // a failed attempt must not keep the widened mark
            android.util.Log.w(TAG, "update to $name failed", exc)
            playerApp?.takeIf { it.eventLogReady }?.eventLog?.log(
                "update",
                "install of $name failed: ${exc.javaClass.simpleName}: ${exc.message}",
            )
            part.delete()
            apk.delete()
            synchronized(stateStore) {
                // previous holds the counters from before this failure, so the mismatch comparison and
                // the failure increment read the previous values.
                val previous = stateStore.load()
                val cause =
                    when (exc) {
                        is InsufficientSpaceException -> FailureCause.ENVIRONMENT

                        // a repeated mismatch for the same version counts against the
                        // build; otherwise a fresh download may fix it
                        is Sha256MismatchException -> {
                            // Example: the first mismatch for code 210 counts as network and stores
                            // 210. A second mismatch for 210 finds 210 stored and counts as build.
                            if (previous.shaMismatchVersionCode != null && previous.shaMismatchVersionCode == code) {
                                FailureCause.BUILD
                            } else {
                                FailureCause.NETWORK
                            }
                        }

                        is IOException, is HttpStatusException -> FailureCause.NETWORK
                        else -> FailureCause.BUILD
                    }
                // shaMismatchVersionCode is kept only for a mismatch. Any other error clears it, so
                // the build path needs two consecutive mismatches.
                val now = clock()
                var snap =
                    UpdaterState.copy(
                        previous, null, "error", null, null, null, 0, 0L, null, null, 0L, null, 0, 0L,
                        if (exc is Sha256MismatchException) code else null, 0x1FFC,
                    )
                snap =
                    when (cause) {
                        // Network failures increment a shared counter and stamp the time, which drives
                        // the network backoff ladder in isUpdateEligible.
                        FailureCause.NETWORK -> {
                            UpdaterState.copy(snap, null, null, null, null, null, 0, 0L, null, null, 0L, null, previous.networkFailures + 1, now, null, 0x27FF)
                        }

                        // Insufficient space only records the error result and changes no counters, so
                        // the next check may retry at once.
                        FailureCause.ENVIRONMENT -> {
                            snap
                        }

                        FailureCause.BUILD -> {
                            // Build failures go through recordInstallFailure, which receives the
                            // version code and time; per-version attempt counts are read back from
                            // installAttempts.
                            snap.recordInstallFailure(code, now)
                        }
                    }
                stateStore.save(snap)
            }
        }
    }

    /** Whether the last successful manifest fetch is missing or older than the stale threshold. */
    fun isFetchStale(snap: UpdaterState): Boolean =
        snap.lastFetchAt == 0L || clock() - snap.lastFetchAt > FETCH_STALE_THRESHOLD_MS

    /**
     * Whether [manifest] offers a newer, not poisoned version. Unless [force]
     * is set, the install-attempt limit and both backoff ladders apply too.
     */
    fun isUpdateEligible(
        manifest: UpdateManifest,
        snap: UpdaterState,
        force: Boolean,
    ): Boolean {
        val code = manifest.versionCode
        // Versions that are not newer or are poisoned are refused even with force; force only
        // skips the attempt limit and both backoff ladders.
        if (code > currentVersionCode && !snap.poisonedVersions.contains(code)) {
            if (!force) {
                val now = clock()
                val attempts = snap.installFailures[manifest.versionCode.toString()] as Int? ?: 0
                if (attempts >= MAX_INSTALL_ATTEMPTS) {
                    return false
                }
                if (attempts > 0) {
                    // Attempt n uses step n−1 of the install ladder. Counts beyond the ladder fall
                    // back to 7 days.
                    val backoff = UpdateChecks.INSTALL_BACKOFF_MS.getOrElse(attempts - 1) { DEFAULT_INSTALL_BACKOFF_MS } as Long
                    val sinceAttempt = now - snap.lastInstallAttemptAt
                    // A negative elapsed time, as when the clock moves back, falls outside 0 until
                    // backoff and does not block.
                    if (sinceAttempt in 0L until backoff) {
                        return false
                    }
                }
                val failures = snap.networkFailures
                if (failures > 0) {
                    val ladder = UpdateChecks.NETWORK_BACKOFF_MS
                    // Failure counts past the ladder stay on its last step. For example, 5
                    // failures with a 3-step ladder use index min(4, 2) = 2.
                    val backoff = ladder[minOf(failures - 1, ladder.lastIndex)] as Long
                    val sinceFailure = now - snap.lastNetworkFailureAt
                    if (sinceFailure in 0L until backoff) {
                        return false
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Refreshes the manifest and, when an update is eligible and can be
     * installed here, starts it in the background. Returns what happened.
     */
    fun runCheck(
        force: Boolean,
        fromOperator: Boolean,
    ): JsonObject {
        // A failed fetch keeps the previous in-memory manifest and leaves lastFetchAt unchanged,
        // so staleness keeps growing while checks can still act on the older manifest.
        try {
            latestManifest = fetchManifest()
            synchronized(stateStore) {
                stateStore.save(UpdaterState.copy(stateStore.load(), null, null, null, null, null, 0, clock(), null, null, 0L, null, 0, 0L, null, 0x3F3F))
            }
        } catch (exc: Throwable) {
            Log.w(TAG, "manifest refresh for an explicit update failed", exc)
            synchronized(stateStore) {
                stateStore.save(
                    UpdaterState.copy(stateStore.load(), null, null, null, null, null, 0, 0L, "${exc.javaClass.simpleName}: ${exc.message}".take(200), null, 0L, null, 0, 0L, null, 0x3F7F),
                )
            }
        }
        val snap = stateStore.load()
        val manifest = latestManifest
        if (manifest != null && isUpdateEligible(manifest, snap, force)) {
            if (!force && !installer.canSelfUpdate() || !fromOperator && !PlayerStateOps.isOperatorPresent(app)) {
                return buildJsonObject {
                    put("kind", JsonPrimitive("needs-operator"))
                    put("version", JsonPrimitive(manifest.versionName))
                }
            }
            // compareAndSet lets only one install be queued; a concurrent check gets "busy". The
            // worker's finally clears the flag even when installUpdate throws.
            if (!busy.compareAndSet(false, true)) {
                return buildJsonObject {
                    put("kind", JsonPrimitive("busy"))
                }
            }
            executor.execute {
                try {
                    installUpdate(manifest, force)
                } finally {
                    busy.set(false)
                }
            }
            return buildJsonObject {
                put("kind", JsonPrimitive("updating"))
                put("version", JsonPrimitive(manifest.versionName))
            }
        }
        return buildJsonObject {
            // "unreachable" is returned only when no manifest is held in memory and the last
            // successful fetch is missing or stale. Every other non-update outcome is
            // "up-to-date".
            put("kind", JsonPrimitive(if (manifest == null && isFetchStale(snap)) "unreachable" else "up-to-date"))
            snap.lastFetchError?.let { put("error", JsonPrimitive(it)) }
        }
    }

    companion object {
        private const val TAG = "OtaUpdater"

        /** The system property that overrides the manifest URL. */
        const val MANIFEST_URL_SETTING = "beldeno.manifestUrl"

        /** How long past lastFetchAt before the backend channel reads as unreachable. */
        private const val FETCH_STALE_THRESHOLD_MS = 2 * 86_400_000L // 48 hours

        /** Required free space as a multiple of the expected download size. */
        private const val FREE_SPACE_MULTIPLIER = 2

        /** Fallback when the manifest omits [UpdateManifest.size]. */
        private const val DEFAULT_APK_SIZE_BYTES = 8 * 1024 * 1024L // 8 MiB

        /** Install attempts per version before it is no longer offered. */
        private const val MAX_INSTALL_ATTEMPTS = 3

        /** Install backoff used when the ladder has no step for the attempt count. */
        private const val DEFAULT_INSTALL_BACKOFF_MS = 604_800_000L // 7 days
    }
}
