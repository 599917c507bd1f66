/*
 * Chooses who handles a back press: walking callbacks backward from position callbacks.c, the
 * first callback whose a flag is set takes it, otherwise fallbackAction runs. On API 33 and later
 * the same a flags decide whether the single OnBackInvokedCallback is registered with dispatcher,
 * and addCallback re-runs that check for each new callback. Nothing reaches the platform until
 * dispatcher is assigned.
 */
package app.lifecycle;

import K.a_2;
import K.o_2;
import K.t_2;

import app.lifecycle.h;
import app.lifecycle.j_2;
import app.lifecycle.k_2;

import android.os.Build;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.p_2;
import androidx.lifecycle.r_2;

import com.beldeno.player.KioskActivity;

import g0.e_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

public final class OnBackDispatcher {
    /**
     * Runs only when onBackPressed finds no callback with a set, including when callbacks is
     * empty.
     */
    public final Runnable fallbackAction;
    public final e_2 callbacks;
    public h compatCallback;
    public OnBackInvokedCallback callback;
    public boolean registered;
    public OnBackInvokedDispatcher dispatcher;

    public OnBackDispatcher(Runnable fallbackAction) {
        this.fallbackAction = fallbackAction;
        this.callbacks = new e_2();
        // Below API 33, compatCallback and callback stay null, so updateCallbackRegistration never
        // registers anything there.
        if (Build.VERSION.SDK_INT >= 33) {
            this.compatCallback = new h(0, this);
            this.callback = j_2.a.a(new h(1, this));
        }
    }

    public final void addCallback(p_2 owner, o_2 onBackPressedCallback) {
        r_2 lifecycle = owner.b();
        // An owner whose lifecycle state is already DESTROYED gets no k_2 added and causes no
        // registration change.
        if (lifecycle.c == androidx.lifecycle.k_2.DESTROYED) {
            return;
        }
        onBackPressedCallback.b.add(new k_2(this, lifecycle, onBackPressedCallback));
        if (Build.VERSION.SDK_INT >= 33) {
            updateCallbackRegistration();
            onBackPressedCallback.c = this.compatCallback;
        }
    }

    public final void onBackPressed() {
        e_2 callbacks = this.callbacks;
        ListIterator listIterator = callbacks.listIterator(callbacks.c);
        Object candidate;
        // Walks from the most recently added callback to the first enabled one.
        do {
            if (!listIterator.hasPrevious()) {
                candidate = null;
                break;
            }
            candidate = listIterator.previous();
        } while (!((o_2) candidate).a);
        o_2 enabledCallback = (o_2) candidate;
        // Both switch branches return, so an enabled callback consumes the press even when its
        // branch does nothing.
        if (enabledCallback != null) {
            // The callback's kind selects what a back press does.
            switch (enabledCallback.d) {
                case 0:
                    t_2 manager = (t_2) enabledCallback.e;
                    manager.e(true);
                    // When manager.g.a is false, manager.f.b() handles the press and the back
                    // stack is left alone.
                    if (manager.g.a) {
                        manager.e(false);
                        manager.d(true);
                        ArrayList records = manager.B;
                        ArrayList isPop = manager.C;
                        ArrayList backStack = manager.d;
                        int i;
                        // i is the last index of manager.d, or -1 when it is null or empty; with
                        // -1, j and a are skipped, but k and the null-value cleanup still run.
                        if (backStack != null && !backStack.isEmpty()) {
                            i = manager.d.size() - 1;
                        } else {
                            i = -1;
                        }
                        if (i >= 0) {
                            // Running from the last index down to i moves exactly one entry: with
                            // 3 entries, i is 2 and only index 2 goes to records, paired with one
                            // TRUE in isPop.
                            for (int size = manager.d.size() - 1; size >= i; size--) {
                                records.add((a_2) manager.d.remove(size));
                                Boolean bool = Boolean.TRUE;
                                isPop.add(bool);
                            }
                            manager.b = true;
                            // The finally makes manager.a() run even when j throws.
                            try {
                                manager.j(manager.B, manager.C);
                            } finally {
                                manager.a();
                            }
                        }
                        // After k, every entry in the map at manager.c.b whose value is null is
                        // removed.
                        manager.k();
                        ((HashMap) manager.c.b).values().removeAll(Collections.singleton(null));
                    } else {
                        manager.f.b();
                    }
                    return;
                default:
                    // The script runs only while the KioskActivity is rebuilding and has a
                    // webView; passing a null callback means its result is discarded.
                    if (((KioskActivity) enabledCallback.e).rebuilding) {
                        WebView webView = ((KioskActivity) enabledCallback.e).webView;
                        if (webView != null) {
                            webView.evaluateJavascript("window.__exampleService?.close?.()", null);
                        }
                    }
                    return;
            }
        }
        this.fallbackAction.run();
    }

    public final void updateCallbackRegistration() {
        e_2 callbacks = this.callbacks;
        boolean hasEnabled = false;
        if (callbacks != null && !callbacks.isEmpty()) {
            Iterator it = callbacks.iterator();
            while (it.hasNext()) {
                if (((o_2) it.next()).a) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        OnBackInvokedDispatcher onBackInvokedDispatcher = this.dispatcher;
        OnBackInvokedCallback onBackInvokedCallback = this.callback;
        // The platform callback stays registered only while some callback is enabled.
        if (onBackInvokedDispatcher != null && onBackInvokedCallback != null) {
            j_2 api = j_2.a;
            // Example: the first enabled callback appears while registered is false, so b is
            // called and registered becomes true; a repeat call with no change in the a flags does
            // nothing.
            if (hasEnabled && !this.registered) {
                api.b(onBackInvokedDispatcher, 0, onBackInvokedCallback);
                this.registered = true;
            } else if (!hasEnabled && this.registered) {
                api.c(onBackInvokedDispatcher, onBackInvokedCallback);
                this.registered = false;
            }
        }
    }
}
