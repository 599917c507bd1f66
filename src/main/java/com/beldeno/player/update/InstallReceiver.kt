/*
 * Takes the PackageInstaller session result that InstallerStrategy's commit asked for and records
 * it in the update state: success, a failure (counted against the version like a build failure),
 * or a wait for the person who must confirm the install, whose screen it opens when the installer
 * said an operator is present; without one the kiosk stays in front.
 */
package com.beldeno.player.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.installer.UpdaterState
import com.beldeno.player.PlayerApp
import render.UpdateStateStore
import java.io.File

class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val versionCode = intent.getIntExtra(EXTRA_VERSION_CODE, 0)
        val operatorPresent = intent.getBooleanExtra(EXTRA_OPERATOR_PRESENT, false)
        val store = UpdateStateStore(File(context.filesDir, "updates/state.json"))
        val state = store.load()
        val result: String
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                result = "installed"
                store.save(UpdaterState.copy(state, null, result, null, null, null, 0, 0L, null, null, 0L, null, 0, 0L, null, 0x3FFD))
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                result = if (operatorPresent) "awaiting-confirmation" else "awaiting-confirmation, no operator to confirm"
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.takeIf { operatorPresent }
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                store.save(UpdaterState.copy(state, null, "awaiting-confirmation", null, null, null, 0, 0L, null, null, 0L, null, 0, 0L, null, 0x3FFD))
            }
            else -> {
                result = "error"
                val failed = state.recordInstallFailure(versionCode, System.currentTimeMillis())
                store.save(UpdaterState.copy(failed, null, result, null, null, null, 0, 0L, null, null, 0L, null, 0, 0L, null, 0x3FFC))
            }
        }
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        (context.applicationContext as? PlayerApp)?.takeIf { it.eventLogReady }?.eventLog
            ?.log("update", "install of $versionCode: $result" + (message?.let { " ($it)" } ?: ""))
    }

    companion object {
        const val EXTRA_VERSION_CODE = "com.beldeno.player.EXTRA_VERSION_CODE"
        const val EXTRA_OPERATOR_PRESENT = "com.beldeno.player.EXTRA_OPERATOR_PRESENT"
    }
}
