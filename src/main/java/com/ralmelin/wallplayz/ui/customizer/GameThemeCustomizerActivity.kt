package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

class GameThemeCustomizerActivity : ComponentActivity() {
    companion object { const val EXTRA_GAME = "game" } // "ttt" | "dots" | "star"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when launched without the extra; GameThemeScreen receives the key unchanged, such
        // as "ttt" from the catalog.
        val key = intent.getStringExtra(EXTRA_GAME)
        setContent { WallPlayzTheme { GameThemeScreen(key) { finish() } } }
    }
}
