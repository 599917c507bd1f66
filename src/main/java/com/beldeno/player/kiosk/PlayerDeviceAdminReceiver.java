/*
 * Declares the device admin receiver without overriding any callback, so it keeps every default
 * behavior.
 */
package com.beldeno.player.kiosk;

import android.app.admin.DeviceAdminReceiver;

public final class PlayerDeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
    
    public PlayerDeviceAdminReceiver() {
        super();
    }
}
