package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

class ClockCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen's close callback calls finish(), so closing the customizer ends this
        // activity.
        setContent { WallPlayzTheme { ClockCustomizerScreen { finish() } } }
    }
}
