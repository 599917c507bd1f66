/*
 * Marks the kiosk activity's window so it is shown while the device is locked.
 */
package app.kiosk;

import com.beldeno.player.KioskActivity;

/**
 * Lets the kiosk window show over the lock screen.
 */
public abstract class LockScreenHelper {

    public static void showOverLockscreen(KioskActivity activity) {
        activity.setShowWhenLocked(true);
    }
}
