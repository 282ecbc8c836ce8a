/*
 * Touch-effect options; the defaults match the fallbacks readUniversal uses when keys are missing.
 */
package com.ralmelin.wallplayz.settings

import com.ralmelin.wallplayz.touch.TouchEffectType

data class TouchSettings(
    val type: TouchEffectType = TouchEffectType.MAGIC,
    val intensity: Float = 0.6f,
    val size: Float = 0.5f,
    val colorMode: ColorMode = ColorMode.RAINBOW,
    val color: Int = 0xFF00E5FF.toInt()
)
