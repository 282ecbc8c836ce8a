/*
 * Renders the shared performance and touch-effect controls without holding any state of its own.
 * Every control builds a new WallpaperSettings with copy from the settings it was given and hands
 * it to onChange. The caller must store that value and pass it back in for the change to show.
 */
package com.ralmelin.wallplayz.ui.customizer

import androidx.compose.runtime.Composable
import com.ralmelin.wallplayz.settings.ColorMode
import com.ralmelin.wallplayz.settings.Quality
import com.ralmelin.wallplayz.settings.WallpaperSettings
import com.ralmelin.wallplayz.touch.TouchEffectType

/**
 * Performance controls (auto/fixed FPS, power saving, quality) plus the optional touch-response
 * effect at the end.
 */
@Composable
fun PerformanceTouchSection(
    settings: WallpaperSettings,
    showTouch: Boolean = true,
    onChange: (WallpaperSettings) -> Unit,
) {
    SectionLabel("Performance")
    SwitchRow("Auto frame rate", settings.fpsAuto) { onChange(settings.copy(fpsAuto = it)) }
    if (!settings.fpsAuto) {
        val fpsChoices = listOf(30, 45, 60)
        // indexOf gives -1 for a stored rate outside the list, so a targetFps of 50 shows the 30
        // option as selected; the stored value changes only when a choice is tapped.
        ChoiceRow("Frame rate", fpsChoices.map { it.toString() },
            fpsChoices.indexOf(settings.targetFps).coerceAtLeast(0)) { onChange(settings.copy(targetFps = fpsChoices[it])) }
    }
    SwitchRow("Power saving", settings.powerSaving) { onChange(settings.copy(powerSaving = it)) }
    // The tapped index picks Quality.entries directly, so the three labels must stay in the enum's
    // declaration order.
    ChoiceRow("Quality", listOf("Low", "Medium", "High"), settings.quality.ordinal) {
        onChange(settings.copy(quality = Quality.entries[it]))
    }

    // Touch-response effect, only shown when requested by the caller.
    if (showTouch) {
        SectionLabel("Touch effect")
        ChoiceRow("Effect", TouchEffectType.entries.map { it.displayName }, settings.touch.type.ordinal) {
            onChange(settings.copy(touch = settings.touch.copy(type = TouchEffectType.entries[it])))
        }
        // The intensity, size and colour controls are hidden while the effect is NONE, but their
        // stored values are kept.
        if (settings.touch.type != TouchEffectType.NONE) {
            LabeledSlider("Intensity", settings.touch.intensity, 0f..1f,
                { onChange(settings.copy(touch = settings.touch.copy(intensity = it))) },
                "${(settings.touch.intensity * 100).toInt()}%")
            LabeledSlider("Size", settings.touch.size, 0f..1f,
                { onChange(settings.copy(touch = settings.touch.copy(size = it))) },
                "${(settings.touch.size * 100).toInt()}%")
            // As with quality, this label order must match ColorMode.entries, because the index
            // selects the enum value.
            ChoiceRow("Colour", listOf("Rainbow", "Palette", "Single", "Match"), settings.touch.colorMode.ordinal) {
                onChange(settings.copy(touch = settings.touch.copy(colorMode = ColorMode.entries[it])))
            }
            if (settings.touch.colorMode == ColorMode.SINGLE) {
                ColorRow("Touch colour", settings.touch.color) { onChange(settings.copy(touch = settings.touch.copy(color = it))) }
            }
        }
    }
}
