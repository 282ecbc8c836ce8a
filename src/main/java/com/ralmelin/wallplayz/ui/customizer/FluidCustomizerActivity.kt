package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

/**
 * Opened through the Fluid Simulation catalog entry's customizerIntent; closing the screen
 * finishes it.
 */
class FluidCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WallPlayzTheme { FluidCustomizerScreen { finish() } } }
    }
}
