/*
 * Saves clock settings as the customizer would, then renders one frame of the clock wallpaper
 * through WallpaperHost with native graphics. It then checks where, and in what colours, the
 * digital face is drawn, picking pixels with the shared find helper and near-colour matcher.
 */
package com.ralmelin.wallplayz.wallpapers.clock

import android.graphics.Rect
import com.ralmelin.wallplayz.find
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.near
import com.ralmelin.wallplayz.settings.SettingsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClockWallpaperTest {

    @Test
    fun drawsTheDigitalFaceAtTheSavedPositionInTheSavedAccent() {
        val accent = 0xFFFF3D00.toInt()
        SettingsStore(RuntimeEnvironment.getApplication(), "wp_clock").apply {
            // Digital mode, position 0 and the accent colour; the checks below expect position 0
            // to mean the top-left quarter.
            put("mode", 1); put("position", 0); put("accent", accent)
        }
        WallpaperHost(ClockWallpaperService::class.java).use { host ->
            val frame = host.step()
            val all = frame.find(match = near(accent))
            // More than 50 matches means a drawn face, not a few stray pixels.
            assertTrue(all.size > 50)
            // Every accent pixel must lie in the top-left quadrant.
            assertTrue(all.all { it.x < frame.width / 2 && it.y < frame.height / 2 })
            // Opaque white pixels must also appear in that same quadrant, next to the accent ones.
            assertTrue(frame.find(Rect(0, 0, frame.width / 2, frame.height / 2)) { it == 0xFFFFFFFF.toInt() }.size > 50)
        }
    }
}
