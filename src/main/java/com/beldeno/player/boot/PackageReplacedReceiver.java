/*
 * Runs after an app update and, unless recovery is disabled, starts the watchdog through
 * PlayerStateOps.
 */
package com.beldeno.player.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import app.state.PlayerStateOps;

/**
 * Starts the watchdog again after the app package was replaced, unless a "recovery-off"
 * marker file disables recovery.
 */
public final class PackageReplacedReceiver extends BroadcastReceiver {

    public PackageReplacedReceiver() {
        super();
    }

    @Override
    public final void onReceive(
            Context context,
            Intent intent) {
        // The action is checked before the marker file, so other broadcasts do nothing. Unlike
        // HeartbeatReceiver, there is no forceRecovery override: if recovery-off exists, the
        // watchdog is not started here.
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)
                && !new File(context.getFilesDir(), "recovery-off").exists()) {
            PlayerStateOps.startWatchdog(context);
        }
    }
}
