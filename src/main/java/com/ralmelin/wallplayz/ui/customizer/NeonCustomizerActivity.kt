package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

/** Hosts the Neon customizer screen; finishes when the screen goes back. */
class NeonCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WallPlayzTheme {
                // Going back from the screen finishes the activity instead of leaving it on the
                // back stack.
                NeonCustomizerScreen(onBack = { finish() })
            }
        }
    }
}
