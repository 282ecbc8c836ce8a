/*
 * Stores WallpaperSettings in a named SharedPreferences file and offers typed reads and writes for
 * single keys. readUniversal rebuilds the settings from the u_ keys and uses the data-class
 * defaults for any missing key. writeUniversal saves every field in one batch. Enum fields are
 * kept as ordinals and decoded by enumOrDefault.
 */
package com.ralmelin.wallplayz.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.ralmelin.wallplayz.touch.TouchEffectType

/**
 * Thin wrapper over SharedPreferences holding the universal settings and plain key/value
 * accessors.
 */
class SettingsStore(context: Context, name: String) {
    /**
     * The application context is kept rather than the given one, and the name picks the file, so
     * stores with different names hold separate values.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    companion object {
        // Universal keys
        const val K_FPS_AUTO = "u_fps_auto"
        const val K_FPS = "u_fps"
        const val K_POWER = "u_power"
        // Enum keys hold ordinals, not names, so reordering an enum remaps saved choices.
        const val K_TOUCH_TYPE = "u_touch_type"
        const val K_TOUCH_INTENSITY = "u_touch_intensity"
        const val K_TOUCH_SIZE = "u_touch_size"
        const val K_TOUCH_COLORMODE = "u_touch_colormode"
        const val K_TOUCH_COLOR = "u_touch_color"
        const val K_QUALITY = "u_quality"

        // Maps a saved ordinal back to its entry and falls back to def when it is out of range;
        // for example, index 5 against the three Quality entries gives HIGH.
        private fun <T> enumOrDefault(idx: Int, values: List<T>, def: T): T =
            if (idx in values.indices) values[idx] else def
    }

    // ── universal schema ──
    fun readUniversal(): WallpaperSettings = WallpaperSettings(
        fpsAuto = prefs.getBoolean(K_FPS_AUTO, true),
        targetFps = prefs.getInt(K_FPS, 60).coerceIn(15, 120),
        powerSaving = prefs.getBoolean(K_POWER, false),
        quality = enumOrDefault(prefs.getInt(K_QUALITY, Quality.HIGH.ordinal), Quality.entries, Quality.HIGH),
        touch = TouchSettings(
            type = enumOrDefault(prefs.getInt(K_TOUCH_TYPE, TouchEffectType.MAGIC.ordinal), TouchEffectType.entries, TouchEffectType.MAGIC),
            intensity = prefs.getFloat(K_TOUCH_INTENSITY, 0.6f),
            size = prefs.getFloat(K_TOUCH_SIZE, 0.5f),
            colorMode = enumOrDefault(prefs.getInt(K_TOUCH_COLORMODE, ColorMode.RAINBOW.ordinal), ColorMode.entries, ColorMode.RAINBOW),
            color = prefs.getInt(K_TOUCH_COLOR, 0xFF00E5FF.toInt())
        )
    )

    /**
     * All fields go into one edit block that is applied asynchronously when it ends. Values are
     * written as given: targetFps is clamped to 15..120 only on read.
     */
    fun writeUniversal(s: WallpaperSettings) {
        prefs.edit {
            putBoolean(K_FPS_AUTO, s.fpsAuto)
            putInt(K_FPS, s.targetFps)
            putBoolean(K_POWER, s.powerSaving)
            putInt(K_QUALITY, s.quality.ordinal)
            putInt(K_TOUCH_TYPE, s.touch.type.ordinal)
            putFloat(K_TOUCH_INTENSITY, s.touch.intensity)
            putFloat(K_TOUCH_SIZE, s.touch.size)
            putInt(K_TOUCH_COLORMODE, s.touch.colorMode.ordinal)
            putInt(K_TOUCH_COLOR, s.touch.color)
        }
    }

    // ── low-level accessors ──
    fun int(key: String, def: Int) = prefs.getInt(key, def)
    fun float(key: String, def: Float) = prefs.getFloat(key, def)
    fun bool(key: String, def: Boolean) = prefs.getBoolean(key, def)
    fun str(key: String, def: String) = prefs.getString(key, def) ?: def

    /**
     * Each put opens its own editor and applies it on its own, so related keys written this way
     * are not saved as one unit.
     */
    fun put(key: String, v: Int) = prefs.edit().putInt(key, v).apply()
    fun put(key: String, v: Float) = prefs.edit().putFloat(key, v).apply()
    fun put(key: String, v: Boolean) = prefs.edit().putBoolean(key, v).apply()
    fun put(key: String, v: String) = prefs.edit().putString(key, v).apply()
}
