/*
 * Checks how the settings store turns raw stored integers back into typed settings. Enum ordinals
 * outside their range fall back to each field's default. The frame rate is written unchanged and
 * only clamped when read: 200 reads as 120 and 5 as 15.
 */
package com.ralmelin.wallplayz.settings

import com.ralmelin.wallplayz.touch.TouchEffectType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(RuntimeEnvironment.getApplication(), "wp_test")

    @Test
    fun unknownOrdinalsReadAsTheDefaults() {
        // 3, -1 and 99 are all outside the valid ordinals, so each must read as its default rather
        // than throw.
        store.put(SettingsStore.K_QUALITY, 3)
        store.put(SettingsStore.K_TOUCH_TYPE, -1)
        store.put(SettingsStore.K_TOUCH_COLORMODE, 99)
        val s = store.readUniversal()
        assertEquals(listOf(Quality.HIGH, TouchEffectType.MAGIC, ColorMode.RAINBOW), listOf(s.quality, s.touch.type, s.touch.colorMode))
    }

    @Test
    fun targetFpsIsStoredAsGivenAndClampedOnRead() {
        store.writeUniversal(WallpaperSettings(targetFps = 200))
        // Reading the raw key shows that writeUniversal keeps 200 as given; readUniversal does the
        // clamping.
        assertEquals(200, store.int(SettingsStore.K_FPS, 0))
        assertEquals(120, store.readUniversal().targetFps)
        store.put(SettingsStore.K_FPS, 5)
        assertEquals(15, store.readUniversal().targetFps)
    }
}
