/*
 * Declares the device admin receiver without overriding any callback, so it keeps every default
 * behavior.
 */
package com.beldeno.player.kiosk;

import android.app.admin.DeviceAdminReceiver;

public final class PlayerDeviceAdminReceiver extends DeviceAdminReceiver {

    public PlayerDeviceAdminReceiver() {
        super();
    }
}
