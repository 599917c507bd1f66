/*
 * Installs the kiosk activity's hooks before its first load: the back callback, registered with
 * the activity's back dispatcher for the activity's lifecycle.
 */
package com.beldeno.player

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

object ActivityHooks {

    fun install(activity: ComponentActivity, backCallback: OnBackPressedCallback) {
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
    }
}
