package com.ralmelin.wallplayz.games.theme

/** A set of colors applied to games. */
data class GamePalette(
    val background: Int,     // background
    val primary: Int,        // main color
    val secondary: Int,      // contrast color
    val accent: Int,         // highlights
    val grid: Int,           // grid lines
    val textPrimary: Int,    // primary text on background
    val textSecondary: Int   // secondary text
)
