package com.ralmelin.wallplayz.settings

/** The universal settings that every wallpaper reads. */
data class WallpaperSettings(
    val fpsAuto: Boolean = true,
    val targetFps: Int = 60,
    val powerSaving: Boolean = false,
    val quality: Quality = Quality.HIGH,
    val touch: TouchSettings = TouchSettings()
)
