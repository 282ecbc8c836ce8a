package com.ralmelin.wallplayz.settings

/** ── THE COMPLETE UNIVERSAL SCHEMA ── */
data class WallpaperSettings(
    val fpsAuto: Boolean = true,
    val targetFps: Int = 60,
    val powerSaving: Boolean = false,
    val quality: Quality = Quality.HIGH,
    val touch: TouchSettings = TouchSettings()
)
