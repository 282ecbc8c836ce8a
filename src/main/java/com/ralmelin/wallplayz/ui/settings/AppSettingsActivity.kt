/*
 * Hosts the settings screen inside the app theme, and finishes the activity when that screen's
 * onBack callback is invoked.
 */
package com.ralmelin.wallplayz.ui.settings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

class AppSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WallPlayzTheme {
                AppSettingsScreen(onBack = { finish() })
            }
        }
    }
}
