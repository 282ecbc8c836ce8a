/*
 * Edits the Neon Waves wallpaper settings and applies them. The activity only hosts the screen
 * composable and finishes when the screen calls back. The screen reads the stored values once into
 * local Compose state, and the sliders and switches change only that state. Save writes every
 * value back to the store before asking for the live wallpaper to be applied.
 */
package com.ralmelin.wallplayz.ui.customizer

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.ralmelin.wallplayz.settings.SettingsStore
import com.ralmelin.wallplayz.settings.WallpaperSettings
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme
import com.ralmelin.wallplayz.wallpapers.neon.NeonWavesService
import kotlin.math.roundToInt

/** Hosts the Neon customizer screen; finishes when the screen goes back. */
class NeonCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WallPlayzTheme {
                NeonCustomizerScreen(onBack = { finish() })
            }
        }
    }
}

@Composable
fun NeonCustomizerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one store instance across recompositions rather than building a new one on
    // each redraw.
    val store = remember { SettingsStore(context, "wp_neon") }
    // These values are read from the store only on first composition, so store changes made
    // elsewhere while the screen is open are not picked up.
    var settings by remember { mutableStateOf(store.readUniversal()) }
    var amp by remember { mutableFloatStateOf(store.float("amp", 1.0f)) }
    var glow by remember { mutableFloatStateOf(store.float("glow", 1.0f)) }
    var speed by remember { mutableFloatStateOf(store.float("speed", 1.0f)) }
    // The count is stored as an int but held as a float for the slider, and rounded on save and
    // display; for example, 3.6 becomes 4.
    var count by remember { mutableFloatStateOf(store.int("count", 4).toFloat()) }
    var hue by remember { mutableFloatStateOf(store.float("hue_base", 0.55f)) }
    var drift by remember { mutableStateOf(store.bool("hue_drift", true)) }

    // Edits live only in local state until Save, and back navigation discards them. Every key is
    // written before applyLiveWallpaper is called.
    CustomizerScaffold("Neon Waves", onBack, onSave = {
        store.writeUniversal(settings)
        store.put("amp", amp); store.put("glow", glow); store.put("speed", speed)
        store.put("count", count.roundToInt()); store.put("hue_base", hue); store.put("hue_drift", drift)
        applyLiveWallpaper(context, NeonWavesService::class.java)
        onBack()
    }, {
        // Static preview of the wallpaper shown by the scaffold
        NeonWavesPreview()
    }) {
        SectionLabel("Look")
        // Hue is kept in 0..1 and shown as degrees; for example, 0.55 × 360 shows as 198°.
        LabeledSlider("Base hue", hue, 0f..1f, { hue = it }, "${(hue * 360).toInt()}°")
        SwitchRow("Slow colour drift", drift) { drift = it }
        LabeledSlider("Glow intensity", glow, 0.2f..2.5f, { glow = it }, "${(glow * 100).toInt()}%")
        LabeledSlider("Wave count", count, 1f..5f, { count = it }, count.roundToInt().toString())
        SectionLabel("Motion")
        LabeledSlider("Amplitude", amp, 0.3f..2f, { amp = it }, "${(amp * 100).toInt()}%")
        LabeledSlider("Speed", speed, 0.2f..2.5f, { speed = it }, "${(speed * 100).toInt()}%")
        // The callback replaces the whole settings object, which Save writes through
        // writeUniversal.
        PerformanceTouchSection(settings, showTouch = false) { settings = it }
    }
}
