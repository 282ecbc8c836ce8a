/*
 * Builds the Matrix Rain settings screen: values are read from the "wp_matrix" store into Compose
 * state and edited by the rows below. The scaffold's save action runs done, which writes them back
 * together with the universal settings. Only two values are specific to this screen, the glyph
 * colour and a speed scale.
 */
package com.ralmelin.wallplayz.ui.customizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.ralmelin.wallplayz.settings.SettingsStore
import com.ralmelin.wallplayz.settings.WallpaperSettings
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme
import com.ralmelin.wallplayz.wallpapers.matrix.MatrixRainService

class MatrixCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WallPlayzTheme {
                MatrixCustomizerScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}

/** Matrix rain: dark base plus a glyph accent; tune the rain speed. */
@Composable
private fun MatrixCustomizerScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val store = remember { SettingsStore(ctx, "wp_matrix") }

    var settings by remember { mutableStateOf(store.readUniversal()) }
    // The hex literal is too large for Int, so toInt keeps the same 32 ARGB bits as the negative
    // Int that the colour state holds.
    var glyph   by remember { mutableIntStateOf(store.int("glyph_color", 0xFF00FF66.toInt())) }
    var speed   by remember { mutableFloatStateOf(store.float("speed_scale", 1.0f)) }

    // The lambda is rebuilt only when its keys change, yet it reads settings, glyph and speed
    // through their state delegates at call time, so it still saves the latest edits.
    val done = remember(store, ctx, onBack) {
        {
            store.writeUniversal(settings)
            store.put("glyph_color", glyph)
            store.put("speed_scale", speed)
            applyLiveWallpaper(ctx, MatrixRainService::class.java)
            onBack()
        }
    }

    CustomizerScaffold("Matrix Rain", onBack, done,
        preview = {
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF020603), Color(glyph).copy(alpha = 0.25f), Color(0xFF010401))
                    )
                )
            )
        }
    ) {
        SectionLabel("Look")
        ColorRow("Glyph colour", glyph, { glyph = it })
        // A speed of 1.0 shows as 100%, so the slider's range displays from 30% to 300%.
        LabeledSlider("Rain speed", speed, 0.3f..3.0f, { speed = it }, "${(speed * 100).toInt()}%")

        PerformanceTouchSection(settings, onChange = { settings = it })
    }
}
