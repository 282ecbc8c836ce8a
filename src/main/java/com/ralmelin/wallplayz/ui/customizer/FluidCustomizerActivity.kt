/*
 * Builds the fluid-simulation customizer: options are loaded from the store named by
 * FluidSimulationService.PREFS into Compose state, edited on screen and persisted by save(), which
 * then calls applyLiveWallpaper for that service and closes the activity. Colours live in one
 * editable list that backs both Palette mode and the Single colour. Its size is stored as
 * palette_count, alongside one fluid_color_i key per entry. Backing out without saving leaves the
 * store unchanged.
 */
package com.ralmelin.wallplayz.ui.customizer

import android.graphics.Color as AndroidColor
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.ralmelin.wallplayz.settings.SettingsStore
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme
import com.ralmelin.wallplayz.wallpapers.fluid.FluidSimulationService

class FluidCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WallPlayzTheme { FluidCustomizerScreen { finish() } } }
    }
}

@Composable
fun FluidCustomizerScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { SettingsStore(ctx, FluidSimulationService.PREFS) }
    var settings by remember { mutableStateOf(prefs.readUniversal()) }
    var quality by remember { mutableIntStateOf(prefs.int("quality", 1)) }
    var brightness by remember { mutableFloatStateOf(prefs.float("brightness", 1.0f)) }
    var curl by remember { mutableFloatStateOf(prefs.float("curl", 30f)) }
    var force by remember { mutableFloatStateOf(prefs.float("splat_force", 6000f)) }
    var trail by remember { mutableFloatStateOf(prefs.float("density_dissipation", 1.0f)) }
    var colorMode by remember { mutableIntStateOf(prefs.int("color_mode", 0)) }
    // Editable colour palette (ints). Used by Palette mode directly and seeds
    // the Single colour.
    val palette = remember {
        // A stored count outside 1..8 is clamped, e.g. 12 reads as 8 and 0 as 1, so the list never
        // starts empty.
        val count = prefs.int("palette_count", FluidSimulationService.DEF_PALETTE.size)
            .coerceIn(1, 8)
        // Slots without a stored colour fall back to the default at the same index, or to the
        // first default once past the end of DEF_PALETTE.
        mutableStateListOf(*Array(count) { i ->
            prefs.int("fluid_color_$i",
                if (i in FluidSimulationService.DEF_PALETTE.indices)
                    FluidSimulationService.DEF_PALETTE[i]
                else FluidSimulationService.DEF_PALETTE[0])
        })
    }
    var bg by remember { mutableIntStateOf(prefs.int("bg_color", AndroidColor.BLACK)) }
    var idleOn by remember { mutableStateOf(prefs.bool("idle_enabled", true)) }
    var idle by remember { mutableFloatStateOf(prefs.float("idle_interval", 3.5f)) }

    // A local function rebuilt on each composition; it reads the delegated states at call time, so
    // it always saves what is on screen.
    fun save() {
        prefs.writeUniversal(settings)
        prefs.put("quality", quality)
        prefs.put("brightness", brightness)
        prefs.put("curl", curl)
        prefs.put("splat_force", force)
        prefs.put("density_dissipation", trail)
        prefs.put("color_mode", colorMode)
        // The count is written with the colours because reads stop at palette_count, so leftover
        // fluid_color_i keys from a longer list are ignored.
        prefs.put("palette_count", palette.size)
        palette.forEachIndexed { i, c -> prefs.put("fluid_color_$i", c) }
        prefs.put("bg_color", bg)
        prefs.put("idle_enabled", idleOn); prefs.put("idle_interval", idle)
        applyLiveWallpaper(ctx, FluidSimulationService::class.java)
        onBack()
    }

    CustomizerScaffold(
        title = "Fluid Simulation",
        onBack = onBack,
        onSave = { save() },
        preview = {
            // Static gradient preview ending in the background colour.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.radialGradient(listOf(Color(0xFFFF2E97), Color(0xFF7C4DFF), Color(bg)))
                )
            )
        }
    ) {
        SectionLabel("Appearance")
        ChoiceRow("Colour mode", listOf("Rainbow", "Palette", "Single"), colorMode, { colorMode = it })
        // Rainbow (0) shows no colour editor, but the list is kept and still saved.
        when (colorMode) {
            1 -> PaletteEditorRow(
                label = "Palette colours",
                colors = palette,
                onSet = { i, c -> palette[i] = c },
                onAdd = { palette.add(swatchPalette.random()) },
                onRemove = { i -> palette.removeAt(i) },
            )
            // Single mode edits only the first entry, adding one if the list has been emptied; the
            // other entries stay and are saved too.
            2 -> ColorRow(
                label = "Fluid colour",
                value = if (palette.isNotEmpty()) palette[0] else FluidSimulationService.DEF_PALETTE[0],
                onChange = { c -> if (palette.isEmpty()) palette.add(c) else palette[0] = c },
            )
        }
        ColorRow("Background", bg, { bg = it })
        // Shown as a percent: 1.0 reads "100%" and 0.3 reads "30%".
        LabeledSlider("Brightness", brightness, 0.3f..2.0f, { brightness = it }, "${(brightness * 100).toInt()}%")

        SectionLabel("Feel")
        LabeledSlider("Swirl", curl, 0f..50f, { curl = it })
        LabeledSlider("Push strength", force, 1000f..12000f, { force = it })
        // Shown as ten times the value, so the default 1.0 reads "10".
        LabeledSlider("Trail length", trail, 0.1f..4.0f, { trail = it }, "${(trail * 10).toInt()}")

        SectionLabel("Idle motion")
        SwitchRow("Ambient splats when idle", idleOn, { idleOn = it })
        // Hiding the slider keeps the interval, and it is saved either way.
        if (idleOn) LabeledSlider("Calmness", idle, 0.5f..10.0f, { idle = it })

        SectionLabel("Quality")
        ChoiceRow("Resolution", listOf("Low", "Medium", "High"), quality, { quality = it })

        PerformanceTouchSection(settings, false) { settings = it }
    }
}
