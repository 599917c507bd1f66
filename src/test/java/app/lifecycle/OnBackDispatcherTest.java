/*
 * OnBackDispatcher: which callback takes a back press, and when the API 33 platform callback is
 * registered.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnBackDispatcherTest {
    private final List<String> log = new ArrayList<>();
    private final OnBackDispatcher dispatcher = new OnBackDispatcher(() -> log.add("fallback"));
    private LifecycleRegistry lifecycle;
    private final LifecycleOwner owner = () -> lifecycle;

    @Before
    public void startOwner() {
        lifecycle = new LifecycleRegistry(owner);
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    private OnBackPressedCallback callback(String name, boolean enabled) {
        return new OnBackPressedCallback(enabled) {
            @Override
            public void handleOnBackPressed() {
                log.add(name);
            }
        };
    }

    @Test
    public void newestEnabledCallbackTakesThePressElseTheFallback() {
        OnBackPressedCallback first = callback("first", true);
        OnBackPressedCallback second = callback("second", true);
        dispatcher.addCallback(owner, first);
        dispatcher.addCallback(owner, second);
        dispatcher.addCallback(owner, callback("third", false));
        dispatcher.onBackPressed();
        second.setEnabled(false);
        dispatcher.onBackPressed();
        first.setEnabled(false);
        dispatcher.onBackPressed();
        // A stopped owner's callbacks leave the list, enabled or not.
        first.setEnabled(true);
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        dispatcher.onBackPressed();
        assertEquals(Arrays.asList("second", "first", "fallback", "fallback"), log);
    }

    @Test
    public void platformCallbackIsRegisteredWhileSomeCallbackIsEnabled() {
        List<String> platform = new ArrayList<>();
        OnBackInvokedCallback[] registered = new OnBackInvokedCallback[1];
        dispatcher.dispatcher = new OnBackInvokedDispatcher() {
            @Override
            public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
                platform.add("register");
                registered[0] = callback;
            }

            @Override
            public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
                platform.add("unregister");
            }
        };
        OnBackPressedCallback kiosk = callback("kiosk", false);
        dispatcher.addCallback(owner, kiosk);
        kiosk.setEnabled(true);
        kiosk.setEnabled(true);
        registered[0].onBackInvoked();
        kiosk.setEnabled(false);
        kiosk.setEnabled(true);
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        assertEquals(Arrays.asList("register", "unregister", "register", "unregister"), platform);
        assertEquals(Arrays.asList("kiosk"), log);
    }
}
