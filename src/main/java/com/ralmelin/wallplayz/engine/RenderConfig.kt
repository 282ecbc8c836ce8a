package com.ralmelin.wallplayz.engine

import com.ralmelin.wallplayz.settings.Quality
import com.ralmelin.wallplayz.settings.WallpaperSettings

/**
 * A resolved, immutable snapshot of the settings that affect rendering cost.
 * Engines read this instead of raw [WallpaperSettings] so quality/FPS
 * decisions are made in exactly one place.
 */
data class RenderConfig(
    val maxFps: Int,
    val fpsAuto: Boolean,
    val quality: Quality,
    val powerSaving: Boolean
) {
    /** Internal render-scale factor derived from quality (0..1]. */
    val detailScale: Float
        get() = when (quality) {
            // Each step is a linear scale, e.g. a 1080 px side renders at 540 px on LOW.
            Quality.LOW -> 0.5f
            Quality.MEDIUM -> 0.75f
            Quality.HIGH -> 1.0f
        }

    companion object {
        /**
         * Resolve a snapshot from user settings [s] plus the current power state.
         * Power-saving (either the user toggle or the system mode) forces a low,
         * steady cadence to protect battery.
         */
        fun resolve(s: WallpaperSettings, systemPowerSave: Boolean): RenderConfig {
            // Either source of power saving also forces Quality.LOW.
            val ps = s.powerSaving || systemPowerSave
            // Power saving gives 30, auto gives 60, otherwise targetFps.
            val fps = if (ps) 30 else if (s.fpsAuto) 60 else s.targetFps
            val q = if (ps) Quality.LOW else s.quality
            // The fps clamp maps e.g. a targetFps of 200 to 120 and 10 to 15.
            return RenderConfig(
                maxFps = fps.coerceIn(15, 120),
                fpsAuto = s.fpsAuto && !ps,
                quality = q,
                powerSaving = ps
            )
        }
    }
}
