package com.ralmelin.wallplayz.games.theme

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameThemeManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(GameThemeManager.PREFS, 0)
    private val midnight = GameThemeManager.PRESETS.getValue("midnight")

    @Test
    fun customTakesTheSavedColoursAndMidnightsForTheRest() {
        prefs.edit().putString("preset", "custom").putInt("c_primary", 0xFF123456.toInt()).putInt("c_grid", 0xFF654321.toInt()).commit()
        val theme = GameThemeManager.load(context)
        assertEquals("custom", theme.presetId)
        assertEquals(midnight.copy(primary = 0xFF123456.toInt(), grid = 0xFF654321.toInt()), theme.palette)
    }

    @Test
    fun anUnknownPresetKeepsItsIdButDrawsInMidnightAndCustomColoursAreIgnored() {
        prefs.edit().putString("preset", "retro").putInt("c_primary", 0xFF123456.toInt()).putBoolean("pvp", true).commit()
        val theme = GameThemeManager.load(context)
        assertEquals(GameThemeManager.default().copy(presetId = "retro", pvp = true), theme)
    }
}
