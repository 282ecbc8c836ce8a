/*
 * Stores the theme mode as an int in private SharedPreferences; themeMode returns 0 (system
 * default) when nothing has been saved.
 */
package com.ralmelin.wallplayz.ui.theme

import android.content.Context

object ThemePrefs {
    private const val NAME = "WallPlayzApp"
    private const val KEY_THEME = "theme_mode"

    // 0 = system default, 1 = light, 2 = dark
    fun themeMode(context: Context): Int =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(KEY_THEME, 0)

    /**
     * The mode is not range-checked, so any int is stored and later returned as is.
     */
    fun setThemeMode(context: Context, mode: Int) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_THEME, mode).apply()
    }
}
