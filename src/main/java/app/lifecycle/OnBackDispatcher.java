/*
 * Chooses who handles a back press: walking callbacks backward from the newest one, the
 * first enabled callback takes it, otherwise fallbackAction runs. On API 33 and later
 * the same flags decide whether the single OnBackInvokedCallback is registered with dispatcher,
 * and addCallback re-runs that check for each new callback. Nothing reaches the platform until
 * dispatcher is assigned.
 * A change of a callback's enabled flag re-runs the check as well.
 */
package app.lifecycle;

import androidx.activity.OnBackPressedCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycle;

import kotlin.collections.ArrayDeque;

import java.util.Iterator;
import java.util.ListIterator;

public final class OnBackDispatcher {
    /**
     * Runs only when onBackPressed finds no enabled callback, including when callbacks is
     * empty.
     */
    public final Runnable fallbackAction;
    public final ArrayDeque<OnBackPressedCallback> callbacks;
    public Function0<Unit> compatCallback;
    public OnBackInvokedCallback callback;
    public boolean registered;
    public OnBackInvokedDispatcher dispatcher;

    public OnBackDispatcher(Runnable fallbackAction) {
        this.fallbackAction = fallbackAction;
        this.callbacks = new ArrayDeque<>();
        // Below API 33, compatCallback and callback stay null, so updateCallbackRegistration never
        // registers anything there.
        if (Build.VERSION.SDK_INT >= 33) {
            // Runs whenever a registered callback's enabled flag changes.
            this.compatCallback = () -> {
                updateCallbackRegistration();
                return Unit.INSTANCE;
            };
            this.callback = () -> onBackPressed();
        }
    }

    public final void addCallback(LifecycleOwner owner, OnBackPressedCallback onBackPressedCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // An owner whose lifecycle state is already DESTROYED gets no observer added and causes no
        // registration change.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        onBackPressedCallback.addCancellable(new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        if (Build.VERSION.SDK_INT >= 33) {
            updateCallbackRegistration();
            // The callback's setEnabled calls this; the setter is Kotlin-internal to the
            // library (public in bytecode) and the only way to follow the flag as it changes.
            onBackPressedCallback.setEnabledChangedCallback$activity_release(this.compatCallback);
        }
    }

    public final void onBackPressed() {
        ArrayDeque<OnBackPressedCallback> callbacks = this.callbacks;
        ListIterator listIterator = callbacks.listIterator(callbacks.size());
        Object candidate;
        // Walks from the most recently added callback to the first enabled one.
        do {
            if (!listIterator.hasPrevious()) {
                candidate = null;
                break;
            }
            candidate = listIterator.previous();
        } while (!((OnBackPressedCallback) candidate).isEnabled());
        OnBackPressedCallback enabledCallback = (OnBackPressedCallback) candidate;
        // An enabled callback consumes the press whatever its handleOnBackPressed does.
        if (enabledCallback != null) {
            enabledCallback.handleOnBackPressed();
            return;
        }
        this.fallbackAction.run();
    }

    public final void updateCallbackRegistration() {
        ArrayDeque<OnBackPressedCallback> callbacks = this.callbacks;
        boolean hasEnabled = false;
        if (callbacks != null && !callbacks.isEmpty()) {
            Iterator it = callbacks.iterator();
            while (it.hasNext()) {
                if (((OnBackPressedCallback) it.next()).isEnabled()) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        OnBackInvokedDispatcher onBackInvokedDispatcher = this.dispatcher;
        OnBackInvokedCallback onBackInvokedCallback = this.callback;
        // The platform callback stays registered only while some callback is enabled.
        if (onBackInvokedDispatcher != null && onBackInvokedCallback != null) {
            // Example: the first enabled callback appears while registered is false, so it gets
            // registered and registered becomes true; a repeat call with no flag change does
            // nothing.
            if (hasEnabled && !this.registered) {
                onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
                this.registered = true;
            } else if (!hasEnabled && this.registered) {
                onBackInvokedDispatcher.unregisterOnBackInvokedCallback(onBackInvokedCallback);
                this.registered = false;
            }
        }
    }
}
