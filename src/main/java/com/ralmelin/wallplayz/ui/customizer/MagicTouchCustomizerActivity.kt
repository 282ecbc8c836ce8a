/*
 * Builds the Magic Touch settings screen: an activity hosts a Compose screen that loads each value
 * from a SettingsStore into local state. The rows below edit that state, and save writes
 * everything back. The shared universal settings travel as one object through
 * PerformanceTouchSection, while the effect's own colours and floats are kept under separate keys.
 * The preview box redraws from the warm and cool state on every edit, so it shows unsaved choices.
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
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme
import com.ralmelin.wallplayz.wallpapers.magic.MagicTouchService

class MagicTouchCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WallPlayzTheme {
                MagicTouchCustomizerScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}

@Composable
fun MagicTouchCustomizerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one store for this screen instead of creating a new one
    // on every redraw.
    val store = remember { SettingsStore(context, MagicTouchService.PREFS) }
    // Edits stay in memory until Save; leaving through onBack discards them.
    var settings by remember { mutableStateOf(store.readUniversal()) }
    // Each key string read here matches the one written in save; changing only one side would make
    // the screen fall back to the default after reopening.
    var warm by remember { mutableIntStateOf(store.int("warm_color", MagicTouchService.DEF_WARM)) }
    var cool by remember { mutableIntStateOf(store.int("cool_color", MagicTouchService.DEF_COOL)) }
    var bright by remember { mutableFloatStateOf(store.float("brightness", 1.1f)) }
    var sat by remember { mutableFloatStateOf(store.float("saturation", 1.25f)) }
    var stream by remember { mutableFloatStateOf(store.float("stream", 1f)) }
    var swirl by remember { mutableFloatStateOf(store.float("swirl", 35f)) }
    var trail by remember { mutableFloatStateOf(store.float("trail", 0.7f)) }
    var sparkle by remember { mutableStateOf(store.bool("sparkles", true)) }
    var quality by remember { mutableIntStateOf(store.int("quality", 1)) }

    // Persists every setting, applies the live wallpaper and leaves the screen.
    fun save() {
        // Every value is written before applyLiveWallpaper and onBack, so the store already holds
        // the new choices when the wallpaper is applied and the screen closes.
        store.writeUniversal(settings)
        store.put("warm_color", warm); store.put("cool_color", cool)
        store.put("brightness", bright); store.put("saturation", sat)
        store.put("stream", stream); store.put("swirl", swirl); store.put("trail", trail)
        store.put("sparkles", sparkle); store.put("quality", quality)
        applyLiveWallpaper(context, MagicTouchService::class.java)
        onBack()
    }

    CustomizerScaffold(
        title = "Magic Touch",
        onBack = onBack,
        onSave = ::save,
        preview = {
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(warm), Color(0xFF12082A), Color(cool)))))
        }
    ) {
        SectionLabel("Colours")
        ColorRow("Warm stream (bottom)", warm) { warm = it }
        ColorRow("Cool stream (top)", cool) { cool = it }
        // The label shows the factor as a percentage, so the default 1.1 reads 110%.
        LabeledSlider("Brightness", bright, 0.4f..2f, { bright = it }, "${(bright * 100).toInt()}%")
        LabeledSlider("Vibrancy", sat, 0.6f..1.8f, { sat = it }, "${(sat * 100).toInt()}%")
        SwitchRow("Sparkles", sparkle) { sparkle = it }

        SectionLabel("Flow")
        LabeledSlider("Stream strength", stream, 0.2f..2f, { stream = it }, "${(stream * 100).toInt()}%")
        LabeledSlider("Swirl", swirl, 0f..50f, { swirl = it })
        // Unlike the other sliders, this label multiplies by ten, so the range 0.1 to 3 displays
        // as 1 to 30 and the default 0.7 as 7.
        LabeledSlider("Trail fade (higher = shorter trails)", trail, 0.1f..3f, { trail = it }, "${(trail * 10).toInt()}")

        SectionLabel("Quality")
        ChoiceRow("Resolution", listOf("Low", "Medium", "High"), quality, { quality = it })

        PerformanceTouchSection(settings, showTouch = false, onChange = { settings = it })
    }
}
