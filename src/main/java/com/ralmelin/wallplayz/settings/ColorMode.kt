/*
 * Touch color choices; SettingsStore saves the ordinal, so entry order matters.
 */
package com.ralmelin.wallplayz.settings

enum class ColorMode { RAINBOW, PALETTE, SINGLE, MATCH }
