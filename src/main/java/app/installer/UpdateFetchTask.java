/*
 * Runs one of two update jobs for an OtaUpdater. The fetch mode stores the fetched manifest in
 * owner.latestManifest and writes either the check time or the error text into the updater state.
 * Mode 0 later takes that manifest and installs it, but only if it is eligible, the page has been
 * silent long enough, the app is ready, and no other install holds owner.busy.
 */
package app.installer;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.beldeno.player.PlayerApp;

import render.UpdateStateStore;

import app.events.EventLogger;

import app.state.PlayerStateOps;

import app.exit.PageHeartbeat;

// Mode 0 installs the latest fetched release in place once the page has
// been silent long enough; any other mode fetches the manifest and records
// the outcome in the updater state.
public final class UpdateFetchTask implements Runnable {

    public UpdateFetchTask(OtaUpdater owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            // Requires at least 30 minutes of silence and at most one
            // attempt every 6 hours.
            UpdaterState state = owner.stateStore.load();
            UpdateManifest manifest = owner.latestManifest;
            if (manifest == null || !owner.isUpdateEligible(manifest, state, false)) return;
            long now = SystemClock.elapsedRealtime();
            long startElapsedRealtime = android.os.Process.getStartElapsedRealtime();
            // Silence counts from the later of the last page event and process start. Example:
            // clock 2,000,000, last event 100,000 and start 50,000 give 1,900,000, which passes
            // the 1,800,000 limit.
            long silentMs = PageHeartbeat.clock.invoke()
                    - Math.max(PageHeartbeat.lastPageEventAt.get(), startElapsedRealtime);
            if (silentMs >= 1800000L) {
                Long lastInstallAt = owner.lastSilentInstallAt;
                // A stored time later than now is treated as stale and lets the attempt through.
                // Example: lastInstallAt 10,000,000 and now 20,000,000 leave a gap of 10,000,000,
                // which is under 21,600,000, so nothing happens.
                if ((lastInstallAt == null || lastInstallAt > now
                        || now - lastInstallAt >= 21600000L)
                        && PlayerStateOps.isReady(owner.app)
                        && owner.busy.compareAndSet(false, true)) {
                    // This is stamped before installing, so a failed install still has to wait six
                    // hours before the next try.
                    owner.lastSilentInstallAt = now;
                    Context applicationContext = owner.app.getApplicationContext();
                    PlayerApp playerApp = applicationContext instanceof PlayerApp
                            ? (PlayerApp) applicationContext : null;
                    EventLogger elog = null;
                    if (playerApp != null && playerApp.eventLogReady) {
                        elog = playerApp.getEventLog();
                    }
                    if (elog != null) {
                        elog.log("update", "page silent for "
                                + silentMs / 60000
                                + " min: the shell installs " + manifest.versionName + " itself");
                    }
                    try {
                        owner.installUpdate(manifest, false);
                    } finally {
                        // Released in finally, so an exception from installUpdate does not leave
                        // busy stuck at true.
                        owner.busy.set(false);
                    }
                }
            }
            return;
        default:
            try {
                owner.latestManifest = owner.fetchManifest();
                UpdateStateStore store = owner.stateStore;
                synchronized (store) {
                    UpdaterState old = store.load();
                    store.save(UpdaterState.copy(old, null, null, null, null, null, 0,
                            owner.clock.invoke(),
                            null, null, 0L, null, 0, 0L, null, 16191));
                }
            } catch (Throwable e) {
                // Catching Throwable means errors as well as exceptions land here. latestManifest
                // keeps its previous value because the assignment never completed.
                Log.w("OtaUpdater", "manifest fetch failed", e);
                UpdateStateStore store = owner.stateStore;
                synchronized (store) {
                    UpdaterState old = store.load();
                    int n = 200;
                    // Example: an IOException with the message timeout gives the text "IOException:
                    // timeout".
                    String message = e.getClass().getSimpleName() + ": " + e.getMessage();
                    store.save(UpdaterState.copy(old, null, null, null, null, null, 0, 0L,
                            kotlin.text.StringsKt.take(message, n), null, 0L, null, 0, 0L, null, 16255));
                }
            }
            return;
        }
    }

    public final int mode;
    public final OtaUpdater owner;
}
