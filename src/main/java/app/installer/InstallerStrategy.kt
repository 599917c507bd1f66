/*
 * Decides whether the app can update itself without a prompt, and performs that update from a
 * downloaded APK. installApk first compares the APK's signer set with the installed app's and
 * refuses on a mismatch. It then abandons this app's leftover installer sessions, creates a
 * full-install session and hands it to writeSessionAndCommit. That method streams the file in and
 * commits with a broadcast to InstallReceiver carrying the target version code and operator flag.
 * If writing or committing throws, the new session is abandoned before the error is rethrown.
 */
package app.installer

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.beldeno.player.update.InstallReceiver
import java.io.File

/**
 * Installs self-updates of this app through a `PackageInstaller.Session`.
 *
 * This class holds the install mechanics: same-signer verification of the downloaded APK and the staged
 * session install. The install result is delivered to [InstallReceiver]; [canSelfUpdate] tells whether a
 * silent self-update is possible on this device.
 */
class InstallerStrategy(val context: Context) {

    /**
     * True iff a silent self-update is possible on this device:
     *
     *  - the app is the device owner; OR
     *  - Android 12+ (API 31) AND either the app is the device owner OR
     *    `pm.canRequestPackageInstalls()` is granted, and on Android 14+ (API 34) no other package
     *    owns updates for this app.
     */
    fun canSelfUpdate(): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Device Owner grants silent install on every API level.
        if (dpm.isDeviceOwnerApp(context.packageName)) return true
        // Below API 31 only a device owner passes, and that case has already returned true, so
        // every other caller gets false here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // We can install our own updates when we are the device owner, or when the
        // package-install-request grant is held.
        val requester = dpm.isDeviceOwnerApp(context.packageName) || try {
            // Any exception from the permission query counts as no grant.
            context.packageManager.canRequestPackageInstalls()
        } catch (t: Throwable) {
            false
        }
        if (!requester) return false
        // On API 34+ another installer that owns updates for this package blocks a silent self-update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // A failed lookup yields null, which is treated as no competing update owner and does
            // not block the update.
            val updateOwner = try {
                context.packageManager.getInstallSourceInfo(context.packageName).updateOwnerPackageName
            } catch (t: Throwable) {
                null
            }
            // A null owner, or this app as its own owner, both let the update proceed.
            if (updateOwner != null && updateOwner != context.packageName) return false
        }
        return true
    }

    /**
     * Stage [apkFile] into a `PackageInstaller.Session` and commit it.
     *
     * On API 28+ the APK must be signed by exactly the same signers as this app; otherwise, or when the
     * signature cannot be read, the install is refused. Below API 28 the signer check is skipped.
     *
     * @throws IllegalArgumentException when the APK is not signed by this app's signer (the install is refused).
     */
    fun installApk(apkFile: File, targetVersionCode: Int, operatorPresent: Boolean) {
        val signedBySameCert = try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                true // No signer verification below API 28.
            } else {
                val pm = context.packageManager
                val archiveSigning = pm.getPackageArchiveInfo(
                    apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES
                )?.signingInfo
                // The installed app's signing info is read only when the archive's could be read;
                // otherwise appSigning stays null and the check fails.
                val appSigning = archiveSigning?.let {
                    pm.getPackageInfo(
                        context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                    ).signingInfo
                }
                if (archiveSigning == null || appSigning == null) {
                    false
                } else {
                    // Signers are compared as sets of their string encodings, so order and
                    // duplicates do not matter: an APK signed by {A, B} matches an app signed by
                    // {B, A}, but not one signed by {A}.
                    val archiveSigners = archiveSigning.apkContentsSigners.map { it.toCharsString() }.toHashSet()
                    val appSigners = appSigning.apkContentsSigners.map { it.toCharsString() }.toHashSet()
                    // An empty signer set never passes, even when the app's set is also empty.
                    archiveSigners.isNotEmpty() && archiveSigners == appSigners
                }
            }
        } catch (t: Throwable) {
            // Any failure while parsing the archive or reading signatures counts as a mismatch, so
            // the require below refuses the install.
            Log.w("InstallerStrategy", "could not read the APK signature", t)
            false
        }
        // This throws IllegalArgumentException before any installer session is touched.
        require(signedBySameCert) { "APK is not signed by this app's certificate" }

        val installer = context.packageManager.packageInstaller
        // A previous session may still exist if the process died mid-install; clear it so this update
        // can proceed.
        try {
            // mySessions lists only sessions this app created, so other installers' sessions are
            // left alone.
            for (info in installer.mySessions) {
                try {
                    installer.abandonSession(info.sessionId)
                } catch (t: Throwable) {
                    // Best-effort cleanup — ignore.
                }
            }
        } catch (t: Throwable) {
            // Best-effort cleanup — ignore.
        }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setInstallReason(PackageManager.INSTALL_REASON_POLICY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The setter exists only from API 31, hence the version guard.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // This tells the installer which package the staged APK is expected to contain.
            setAppPackageName(context.packageName)
        }
        val sessionId = installer.createSession(params)
        try {
            writeSessionAndCommit(installer, sessionId, apkFile, targetVersionCode, operatorPresent)
        } catch (t: Throwable) {
            // A write/commit failure must not leave an open session behind, or it blocks the next
            // update attempt.
            try {
                installer.abandonSession(sessionId)
            } catch (ignored: Throwable) {
                // Best-effort.
            }
            // The original error reaches the caller after the session has already been abandoned.
            throw t
        }
    }

    private fun writeSessionAndCommit(
        installer: PackageInstaller,
        sessionId: Int,
        apkFile: File,
        targetVersionCode: Int,
        operatorPresent: Boolean,
    ) {
        // Each use block closes its resource even when copying throws, and that failure then
        // reaches installApk's abandon handler.
        installer.openSession(sessionId).use { session ->
            apkFile.inputStream().use { input ->
                session.openWrite("app-update.apk", 0, apkFile.length()).use { out ->
                    input.copyTo(out)
                    // fsync forces the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
            }
            // Mutable so the installer can add its status extras to the result broadcast.
            val callback = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, InstallReceiver::class.java)
                    .putExtra("com.beldeno.player.EXTRA_VERSION_CODE", targetVersionCode)
                    .putExtra("com.beldeno.player.EXTRA_OPERATOR_PRESENT", operatorPresent),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The callback uses the session id as its request code, so each session gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras only if an id is reused.
            // The result arrives later, at InstallReceiver.
            session.commit(callback.intentSender)
        }
    }
}
