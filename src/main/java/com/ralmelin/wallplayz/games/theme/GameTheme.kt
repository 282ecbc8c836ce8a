package com.ralmelin.wallplayz.games.theme

/** A preset id (or "custom") plus the resolved palette, plus gameplay prefs. */
data class GameTheme(
    val presetId: String,
    val palette: GamePalette,
    val difficulty: Int,
    val pvp: Boolean,
    val animations: Boolean,
    val autoRestart: Boolean
)
