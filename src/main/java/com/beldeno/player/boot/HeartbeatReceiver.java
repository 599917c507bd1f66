/*
 * Whether to recover depends only on the marker file in the app's files directory and the
 * ProcessGuard.forceRecovery flag.
 */
package com.beldeno.player.boot;

import app.watchdog.ProcessGuard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import app.state.PlayerStateOps;

/**
 * Heartbeat broadcast landing point: starts the watchdog again, unless a "recovery-off"
 * marker file disables recovery and it is not forced.
 */
public final class HeartbeatReceiver extends BroadcastReceiver {

    public HeartbeatReceiver() {
        super();
    }

    @Override
    public final void onReceive(
            Context context,
            Intent intent) {
        // The intent is never inspected, so any broadcast delivered here counts as a heartbeat. A
        // set forceRecovery flag starts the watchdog even when the marker file exists.
        if (new File(context.getFilesDir(), "recovery-off").exists() && !ProcessGuard.forceRecovery.get()) {
            return;
        }
        PlayerStateOps.startWatchdog(context);
    }
}
