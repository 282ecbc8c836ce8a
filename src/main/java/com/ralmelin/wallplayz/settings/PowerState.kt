/*
 * Reports whether the system battery saver is on, counting a missing PowerManager as off.
 */
package com.ralmelin.wallplayz.settings

import android.content.Context
import android.os.PowerManager

object PowerState {
    fun isPowerSave(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return pm?.isPowerSaveMode == true
    }
}
