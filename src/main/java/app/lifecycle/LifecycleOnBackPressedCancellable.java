/*
 * Ties a back callback to a lifecycle for OnBackDispatcher, as the library dispatcher's private
 * class of the same name does: the callback sits in the dispatcher's list only while the lifecycle
 * is started, and leaves it for good when the lifecycle is destroyed or the callback is removed.
 */
package app.lifecycle;

import android.os.Build;

import androidx.activity.Cancellable;
import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

final class LifecycleOnBackPressedCancellable implements LifecycleEventObserver, Cancellable {
    private final OnBackDispatcher dispatcher;
    private final Lifecycle lifecycle;
    private final OnBackPressedCallback onBackPressedCallback;

    LifecycleOnBackPressedCancellable(OnBackDispatcher dispatcher, Lifecycle lifecycle,
            OnBackPressedCallback onBackPressedCallback) {
        this.dispatcher = dispatcher;
        this.lifecycle = lifecycle;
        this.onBackPressedCallback = onBackPressedCallback;
        // An owner that is already started replays ON_START here, so the callback is added at once.
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // A restart adds the callback again at the end, so it is the newest once more.
        if (event == Lifecycle.Event.ON_START) {
            dispatcher.callbacks.add(onBackPressedCallback);
        } else if (event == Lifecycle.Event.ON_STOP) {
            dispatcher.callbacks.remove(onBackPressedCallback);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            cancel();
        }
        if (Build.VERSION.SDK_INT >= 33) {
            dispatcher.updateCallbackRegistration();
        }
    }

    // Called on ON_DESTROY and by OnBackPressedCallback.remove().
    @Override
    public void cancel() {
        lifecycle.removeObserver(this);
        onBackPressedCallback.removeCancellable(this);
        dispatcher.callbacks.remove(onBackPressedCallback);
        if (Build.VERSION.SDK_INT >= 33) {
            dispatcher.updateCallbackRegistration();
        }
    }
}
