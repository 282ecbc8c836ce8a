package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

class MatrixCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back from the screen calls finish(), closing this activity and returning to the one that
        // started it.
        setContent {
            WallPlayzTheme {
                MatrixCustomizerScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}
