/*
 * What the device is: whether Android counts it as low-RAM, where the overlay grant can't be given.
 */
package app.device

import android.app.ActivityManager
import android.content.Context

fun Context.isLowRamDevice(): Boolean =
    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
