/*
 * Holds the shared game theme in a SharedPreferences file and rebuilds it on demand. load reads a
 * preset id and picks its palette from the ordered PRESETS catalog; for "custom" it builds a
 * palette from stored color ints, filling any missing one from the midnight palette. Gameplay
 * prefs are read beside the palette with the same defaults that default() returns, so a fresh
 * install yields the same theme from either call.
 */
package com.ralmelin.wallplayz.games.theme

import android.content.Context

/** SharedPreferences-backed store for the shared game theme. */
object GameThemeManager {

    /**
     * Any code that writes the theme must use this file name and the same keys load reads, or load
     * silently returns defaults.
     */
    const val PREFS = "GameThemeSettings"

    /** Ordered preset catalog. Colors are ARGB ints. */
    val PRESETS: Map<String, GamePalette> = linkedMapOf(
        "midnight" to GamePalette(
            background    = 0xFF0B1024.toInt(),
            primary       = 0xFF00E5FF.toInt(),
            secondary     = 0xFFFF2E97.toInt(),
            accent        = 0xFF7C4DFF.toInt(),
            grid          = 0xFF2A3550.toInt(),
            textPrimary   = 0xFFFFFFFF.toInt(),
            textSecondary = 0xFFA9B4D0.toInt()
        ),
        "neon" to GamePalette(
            background    = 0xFF050014.toInt(),
            primary       = 0xFF39FF14.toInt(),
            secondary     = 0xFFFF00E5.toInt(),
            accent        = 0xFF00E5FF.toInt(),
            grid          = 0xFF241A4A.toInt(),
            textPrimary   = 0xFFFFFFFF.toInt(),
            textSecondary = 0xFFB0A8D0.toInt()
        ),
        "aurora" to GamePalette(
            background    = 0xFF04121A.toInt(),
            primary       = 0xFF3EE9C9.toInt(),
            secondary     = 0xFF8A7BFF.toInt(),
            accent        = 0xFFB3F36D.toInt(),
            grid          = 0xFF16323A.toInt(),
            textPrimary   = 0xFFF0FFFA.toInt(),
            textSecondary = 0xFF9DBEB8.toInt()
        ),
        "sunset" to GamePalette(
            background    = 0xFF1A0E14.toInt(),
            primary       = 0xFFFFB347.toInt(),
            secondary     = 0xFFFF5E7E.toInt(),
            accent        = 0xFFFFD166.toInt(),
            grid          = 0xFF3A2230.toInt(),
            textPrimary   = 0xFFFFF3E9.toInt(),
            textSecondary = 0xFFD8A9B4.toInt()
        ),
        "ocean" to GamePalette(
            background    = 0xFF041826.toInt(),
            primary       = 0xFF3AB0FF.toInt(),
            secondary     = 0xFF17E0C0.toInt(),
            accent        = 0xFF7CE7FF.toInt(),
            grid          = 0xFF0E3247.toInt(),
            textPrimary   = 0xFFEAFBFF.toInt(),
            textSecondary = 0xFF8FB8CC.toInt()
        ),
        "paper" to GamePalette(
            background    = 0xFFF4EFE6.toInt(),
            primary       = 0xFF2B6CB0.toInt(),
            secondary     = 0xFFC53030.toInt(),
            accent        = 0xFFDD6B20.toInt(),
            grid          = 0xFFCFC6B6.toInt(),
            textPrimary   = 0xFF1A202C.toInt(),
            textSecondary = 0xFF5A6472.toInt()
        )
    )

    /** Defaults: preset "midnight", difficulty 2, pvp off, animations on, auto-restart on. */
    fun default(): GameTheme =
        GameTheme("midnight", PRESETS.getValue("midnight"), 2, false, true, true)

    fun load(context: Context): GameTheme {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The elvis only satisfies the nullable return type; a missing key already yields
        // "midnight". An unknown id is kept as-is in the returned GameTheme, so presetId need not
        // be a PRESETS key.
        val presetId = p.getString("preset", "midnight") ?: "midnight"
        // Unknown ids (including "custom") fall back to the midnight palette
        val base = PRESETS[presetId] ?: PRESETS.getValue("midnight")
        // "custom" has no PRESETS entry, so base is always midnight here; with only c_primary
        // stored, the result equals midnight except for primary.
        val palette = if (presetId == "custom") {
            GamePalette(
                background    = p.getInt("c_background", base.background),
                primary       = p.getInt("c_primary", base.primary),
                secondary     = p.getInt("c_secondary", base.secondary),
                accent        = p.getInt("c_accent", base.accent),
                grid          = p.getInt("c_grid", base.grid),
                textPrimary   = p.getInt("c_textPrimary", base.textPrimary),
                textSecondary = p.getInt("c_textSecondary", base.textSecondary)
            )
        } else {
            // Named presets ignore any stored c_ colors, so switching back to a preset keeps
            // earlier custom colors for the next "custom" load.
            base
        }
        // These defaults mirror default(); change both together. Difficulty is returned as stored,
        // with no range check.
        return GameTheme(
            presetId = presetId,
            palette = palette,
            difficulty = p.getInt("difficulty", 2),
            pvp = p.getBoolean("pvp", false),
            animations = p.getBoolean("animations", true),
            autoRestart = p.getBoolean("auto_restart", true)
        )
    }
}
