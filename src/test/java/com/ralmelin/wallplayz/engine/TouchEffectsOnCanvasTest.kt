package com.ralmelin.wallplayz.engine

import android.graphics.Color
import com.ralmelin.wallplayz.find
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.settings.ColorMode
import com.ralmelin.wallplayz.settings.SettingsStore
import com.ralmelin.wallplayz.settings.TouchSettings
import com.ralmelin.wallplayz.settings.WallpaperSettings
import com.ralmelin.wallplayz.touch.TouchEffectType
import com.ralmelin.wallplayz.wallpapers.clock.ClockWallpaperService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TouchEffectsOnCanvasTest {

    /** Red pixels of the frame drawn 0.1 s after a tap at (100, 540), with the saved touch type. */
    private fun redAfterTap(type: TouchEffectType) = run {
        SettingsStore(RuntimeEnvironment.getApplication(), "wp_clock").writeUniversal(
            WallpaperSettings(touch = TouchSettings(type = type, colorMode = ColorMode.SINGLE, color = Color.RED)))
        WallpaperHost(ClockWallpaperService::class.java).use { host ->
            host.run(0.2)
            host.tap(100f, 540f)
            repeat(5) { host.step() }
            host.frame.find { Color.red(it) > 150 && Color.green(it) < 80 && Color.blue(it) < 80 }
        }
    }

    @Test
    fun rippleDrawsARingAroundTheTapAndNoneDrawsNothing() {
        val ring = redAfterTap(TouchEffectType.RIPPLE)
        val d = ring.map { hypot(it.x - 100.0, it.y - 540.0) }
        assertTrue("${ring.size} ring pixels", ring.size > 50)
        assertTrue(d.min() > 10 && d.max() < 60)
        assertEquals(100.0, ring.map { it.x }.average(), 3.0)
        assertEquals(540.0, ring.map { it.y }.average(), 3.0)
        assertEquals(0, redAfterTap(TouchEffectType.NONE).size)
    }
}
