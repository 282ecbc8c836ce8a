/*
 * Hosts the Silk Flow customizer; the activity only shows the screen and finishes when it backs
 * out. The screen seeds the shared settings and nine Silk Flow values from one SettingsStore. The
 * controls edit only that in-memory state, and the preview follows the chosen palette. Everything
 * is written back on Save, which then calls applyLiveWallpaper and onBack.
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
import com.ralmelin.wallplayz.wallpapers.silk.SilkFlowService

/**
 * The customizer screen for the Silk Flow wallpaper; closing it finishes the activity.
 */
class SilkFlowCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WallPlayzTheme { SilkFlowCustomizerScreen(onBack = { finish() }) } }
    }
}

@Composable
fun SilkFlowCustomizerScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one store for the life of the composition, so the reads below run once and
    // not on every recomposition.
    val store = remember { SettingsStore(ctx, SilkFlowService.PREFS) }
    var settings by remember { mutableStateOf(store.readUniversal()) }

    // Each control is bound to in-memory state seeded once from the store;
    // everything is persisted together when Save is clicked.
    var palette by remember { mutableIntStateOf(store.int("palette", 0)) }
    var flow by remember { mutableFloatStateOf(store.float("flow", 1f)) }
    var softness by remember { mutableFloatStateOf(store.float("softness", 0.5f)) }
    var trail by remember { mutableFloatStateOf(store.float("trail", 0.30f)) }
    var swirl by remember { mutableFloatStateOf(store.float("swirl", 18f)) }
    var shading by remember { mutableFloatStateOf(store.float("shading", 0.65f)) }
    var brightness by remember { mutableFloatStateOf(store.float("brightness", 1f)) }
    var drift by remember { mutableFloatStateOf(store.float("drift", 0.7f)) }
    // The default of 1 selects Medium in the Resolution row below.
    var quality by remember { mutableIntStateOf(store.int("quality", 1)) }

    // The preview gradient uses the colours of the selected palette, with the
    // index clamped to the palettes that exist.
    val names = SilkFlowService.PALETTE_NAMES
    // coerceIn guards against a stored index past the list; with five palettes, a stored 7 would
    // preview index 4.
    val paletteSwatches = SilkFlowService.PALETTES[palette.coerceIn(0, SilkFlowService.PALETTES.size - 1)]

    // The lambda is remembered only on store, ctx and onBack. It still saves the latest edits,
    // because each delegated variable reads its State when the lambda runs, not when it was
    // created.
    val onSave = remember(store, ctx, onBack) {
        {
            store.writeUniversal(settings)
            store.put("palette", palette)
            store.put("flow", flow)
            store.put("softness", softness)
            store.put("trail", trail)
            store.put("swirl", swirl)
            store.put("shading", shading)
            store.put("brightness", brightness)
            store.put("drift", drift)
            store.put("quality", quality)
            // applyLiveWallpaper runs only after every key is written, and onBack runs last, which
            // finishes SilkFlowCustomizerActivity.
            applyLiveWallpaper(ctx, SilkFlowService::class.java)
            onBack()
        }
    }

    // The preview draws the palette gradient at 75% alpha over a dark fill, so the fill shows
    // through the colours.
    CustomizerScaffold(
        title = "Silk Flow",
        onBack = onBack,
        onSave = onSave,
        preview = {
            val base = Modifier.fillMaxSize().background(Color(0xFF14161A))
            Box(base.background(Brush.linearGradient(paletteSwatches.map { Color(it).copy(alpha = 0.75f) })))
        },
    ) {
        SectionLabel("Palette")
        ChoiceRow("Colours", names, palette) { palette = it }
        LabeledSlider("Brightness", brightness, 0.5f..1.5f, { brightness = it }, "${(brightness * 100).toInt()}%")
        LabeledSlider("Silk shading", shading, 0f..1f, { shading = it }, "${(shading * 100).toInt()}%")

        SectionLabel("Feel")
        LabeledSlider("Touch push", flow, 0.3f..2f, { flow = it }, "${(flow * 100).toInt()}%")
        LabeledSlider("Brush softness", softness, 0.15f..1.2f, { softness = it }, "${(softness * 100).toInt()}%")
        LabeledSlider("Swirl", swirl, 0f..40f, { swirl = it })
        // Trail is shown as a plain number without a percent sign, so 0.30 reads 30.
        LabeledSlider("Trail fade (higher = shorter trails)", trail, 0.05f..1.5f, { trail = it }, "${(trail * 100).toInt()}")
        // A drift of 0.01 or below, such as 0.005, is labelled Off, but the value is still saved
        // as set.
        LabeledSlider("Idle currents", drift, 0f..1.5f, { drift = it }, if (drift <= 0.01f) "Off" else "${(drift * 100).toInt()}%")

        SectionLabel("Quality")
        ChoiceRow("Resolution", listOf("Low", "Medium", "High"), quality) { quality = it }

        // Passing false hides the touch-effect part; edits to the performance controls replace
        // settings, which Save writes with writeUniversal.
        PerformanceTouchSection(settings, false) { settings = it }
    }
}
