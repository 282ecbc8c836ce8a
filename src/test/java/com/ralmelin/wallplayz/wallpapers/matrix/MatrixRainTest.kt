/*
 * Saves a glyph colour for the Matrix rain wallpaper and renders it with native graphics through
 * WallpaperHost. It then counts magenta-like and green-like pixels in the resulting frame to show
 * that the saved colour replaced the default.
 */
package com.ralmelin.wallplayz.wallpapers.matrix

import android.graphics.Color
import com.ralmelin.wallplayz.find
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.settings.SettingsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MatrixRainTest {

    @Test
    fun rainFallsInTheSavedGlyphColour() {
        SettingsStore(RuntimeEnvironment.getApplication(), "wp_matrix").put("glyph_color", 0xFFFF00FF.toInt())
        WallpaperHost(MatrixRainService::class.java).use { host ->
            val frame = host.run(4.0)
            // Trails keep the saved hue (magenta here); the default rain would be green.
            val magenta = frame.find { Color.red(it) > 90 && Color.blue(it) > 90 && Color.green(it) < 40 }
            // Green needs high green with low red and blue, so no magenta pixel can also count as
            // green.
            val green = frame.find { Color.green(it) > 90 && Color.red(it) < 40 && Color.blue(it) < 60 }
            // Needs more than 300 magenta pixels and not a single green one; both counts go in the
            // failure message.
            assertTrue("${magenta.size} magenta, ${green.size} green", magenta.size > 300 && green.isEmpty())
        }
    }
}
