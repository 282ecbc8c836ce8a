package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

/**
 * The customizer screen for the Silk Flow wallpaper; closing it finishes the activity.
 */
class SilkFlowCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The close action only calls finish(), so no result is set for the caller.
        setContent { WallPlayzTheme { SilkFlowCustomizerScreen(onClose = { finish() }) } }
    }
}
