/*
 * Holds the shared flags and state holder that UpdateCheckTask reads and changes under lock. It
 * records an unhealthy result by writing the state and then notifying onChange.
 */
package app.installer;

import render.UpdateStateStore;

import app.exit.RuntimeStateStore;

import com.beldeno.player.PlayerApp;

import listener.StateChangeListener;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

// Tracks a version handoff: once the shell runs the pending version, the
// state is either confirmed up to date or marked unhealthy.
public final class UpdateController {

    public UpdateController(UpdateStateStore stateHolder, RuntimeStateStore stateStore,
            StateChangeListener onChange) {
        this.stateHolder = stateHolder;
        this.onChange = onChange;
        // Bound to the main looper, so anything posted here runs on the main thread;
        // UpdateCheckTask empties it with removeCallbacksAndMessages(null).
        this.handler = new Handler(Looper.getMainLooper());
        this.checking = new AtomicBoolean(false);
        this.upToDate = new AtomicBoolean(false);
        this.lock = new Object();
    }

    public final UpdateStateStore stateHolder;
    public final kotlin.jvm.functions.Function1 onChange;
    public final Handler handler;
    public final AtomicBoolean checking;
    public final AtomicBoolean upToDate;
    public final Object lock;
    /**
     * Plain boolean, read and written by UpdateCheckTask only inside synchronized (lock).
     */
    public boolean pending;

    // Adds the running version code (PlayerApp.buildCode) to the poisoned versions and flags the update unhealthy.
    public final void markUnhealthy(UpdaterState state) {
        int current = PlayerApp.buildCode;
        UpdaterState updated = state;
        // The contains check keeps it from being added twice when markUnhealthy runs again.
        if (!updated.poisonedVersions.contains(current)) {
            updated = UpdaterState.copy(updated, null, null, null, null,
                    new java.util.ArrayList(kotlin.collections.CollectionsKt.plus(updated.poisonedVersions, current)), 0, 0, null, null, 0, null, 0, 0, null, 16367);
        }
        updated = UpdaterState.copy(updated, null, "unhealthy", Boolean.FALSE, null, null, 0, 0, null, null, 0,
                null, 0, 0, null, 16376);
        // The holder is updated before onChange receives the same object, so a listener that reads
        // stateHolder sees the new value.
        stateHolder.save(updated);
        onChange.invoke(updated);
    }
}
