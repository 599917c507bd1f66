/*
 * Bundles the key gestures' fixed settings (5000 ms backPressWindowMs, backPressCount 5, 3000 ms
 * chordHoldMs) with its KioskTask host (the escape dialog), the CURRENT_TIME wall clock, the
 * back-press times, a timer handler and the chord action, all created once in the constructor. Its
 * volumeUpHeld, volumeDownHeld and chordPending flags start false.
 */
package app.watchdog;

import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import app.kiosk.KioskTask;

public final class WatchdogConfig {
    public final long backPressWindowMs = 5000;
    public final int backPressCount = 5;
    public final long chordHoldMs = 3000;
    public final Function0<Long> clock = CurrentTimeFunction.CURRENT_TIME;
    public final KioskTask host;
    public final kotlin.collections.ArrayDeque<Long> backPressTimes = new kotlin.collections.ArrayDeque<>();
    public final Lazy<Handler> timer;
    public final Runnable chordAction;
    public boolean volumeUpHeld;
    public boolean volumeDownHeld;
    public boolean chordPending;

    public WatchdogConfig(KioskTask host) {
        this.host = host;
        this.timer = LazyKt.lazy(() -> new Handler(Looper.getMainLooper()));
        // The chord fires once per hold: it clears chordPending, so a new hold arms it again.
        this.chordAction = () -> {
            chordPending = false;
            host.invoke();
        };
    }

    /** Enough back presses inside the window: the host shows the escape dialog. */
    public void onBackBurst() {
        host.invoke();
    }
}
