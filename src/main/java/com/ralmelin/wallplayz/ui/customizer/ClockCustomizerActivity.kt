/*
 * Shows an editable screen for the clock live wallpaper: each option is read once from the
 * "wp_clock" settings store into Compose state, edited through the shared customizer rows, and
 * written back only when Save is pressed. The activity just hosts the screen and finishes itself
 * on back or after saving, and saving then calls applyLiveWallpaper for ClockWallpaperService.
 * Leaving without Save discards every edit.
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
import com.ralmelin.wallplayz.wallpapers.clock.ClockWallpaperService

class ClockCustomizerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both Back and a completed Save end here, since onBack is finish().
        setContent { WallPlayzTheme { ClockCustomizerScreen { finish() } } }
    }
}

/** Full-fledged Clock live-wallpaper customizer (analog/digital, accent, date, position). */
@Composable
fun ClockCustomizerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { SettingsStore(context, "wp_clock") }
    var settings by remember { mutableStateOf(store.readUniversal()) }
    var mode by remember { mutableIntStateOf(store.int("mode", 0)) } // 0 = analog, 1 = digital
    var accent by remember { mutableIntStateOf(store.int("accent", 0xFF00E5FF.toInt())) }
    var size by remember { mutableFloatStateOf(store.float("size", 0.62f)) }
    // Row and column are packed as row * 3 + column, so the default 4 is the middle row and centre
    // column.
    var position by remember { mutableIntStateOf(store.int("position", 4)) } // gravity index 0..8
    var showSeconds by remember { mutableStateOf(store.bool("show_seconds", true)) }
    var is24h by remember { mutableStateOf(store.bool("is_24h", true)) }
    var showDate by remember { mutableStateOf(store.bool("show_date", true)) }
    var smooth by remember { mutableStateOf(store.bool("smooth_second", true)) }

    // Keyed only on store, context and onBack; the state variables are delegated, so the lambda
    // reads their current values when it runs rather than the values at creation.
    val onSave = remember(store, context, onBack) {
        {
            // All keys are stored before applyLiveWallpaper and onBack run.
            store.writeUniversal(settings)
            store.put("mode", mode)
            store.put("accent", accent)
            store.put("size", size)
            store.put("position", position)
            store.put("show_seconds", showSeconds)
            store.put("is_24h", is24h)
            store.put("show_date", showDate)
            store.put("smooth_second", smooth)
            applyLiveWallpaper(context, ClockWallpaperService::class.java)
            onBack()
        }
    }

    CustomizerScaffold(
        title = "Custom Clock",
        onBack = onBack,
        onSave = onSave,
        preview = {
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF0B1024), Color(accent).copy(alpha = 0.18f), Color(0xFF05070F)))))
        },
    ) {
        SectionLabel("Style")
        ChoiceRow("Face", listOf("Analog", "Digital"), mode) { mode = it }
        ColorRow("Accent colour", accent) { accent = it }
        // The label shows the fraction as a whole percent, e.g. 0.62 becomes "62%".
        LabeledSlider("Size", size, 0.35f..0.95f, { size = it }, "${(size * 100).toInt()}%")

        SectionLabel("Position")
        // Changing the row keeps the column: from 4 (middle, centre), choosing Bottom gives 2 * 3
        // + 4 % 3 = 7.
        ChoiceRow("Row", listOf("Top", "Middle", "Bottom"), position / 3) { position = it * 3 + (position % 3) }
        // Changing the column keeps the row: from 7, choosing Left gives (7 / 3) * 3 + 0 = 6.
        ChoiceRow("Column", listOf("Left", "Center", "Right"), position % 3) { position = (position / 3) * 3 + it }

        SectionLabel("Options")
        SwitchRow("Show seconds", showSeconds) { showSeconds = it }
        // Each face shows only its own switch, but the hidden value is kept and still saved.
        if (mode == 0) SwitchRow("Smooth second hand", smooth) { smooth = it }
        if (mode == 1) SwitchRow("24-hour time", is24h) { is24h = it }
        SwitchRow("Show date", showDate) { showDate = it }

        PerformanceTouchSection(settings) { settings = it }
    }
}
