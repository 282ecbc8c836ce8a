package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

class MagicTouchCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen's back action finishes this activity, so the user returns to whichever
        // activity launched it.
        setContent {
            WallPlayzTheme {
                MagicTouchCustomizerScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}
