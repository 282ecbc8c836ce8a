/*
 * Runs the fluid simulation wallpaper in WallpaperHost with its GL calls recorded. In
 * single-colour mode, both idle splats and a touch splat must use the saved colour. GlRecord keeps
 * the last value sent to each named uniform, so each check reads the splat that the step or touch
 * just before it produced.
 */
package com.ralmelin.wallplayz.wallpapers.fluid

import android.view.MotionEvent
import com.ralmelin.wallplayz.gl.GlRecord
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.wallpapers.rgb
import com.ralmelin.wallplayz.wallpapers.save
import com.ralmelin.wallplayz.wallpapers.stepDrawing
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The engine times its frames with System.nanoTime, which follows the host's clock only in
// instrumented code.
@Config(instrumentedPackages = ["com.ralmelin.wallplayz.engine"])
@RunWith(RobolectricTestRunner::class)
class FluidSimulationServiceTest {
    private val saved = 0xFF3366CC.toInt()

    @Test
    fun singleColourModeSplatsTheSavedColourAndIdleSplatsCome() {
        save(FluidSimulationService.PREFS) {
            // color_mode 2 with one palette entry makes fluid_color_0 the only colour. Idle splats
            // come every 0.05 s, so four ticks are enough to see one.
            putInt("color_mode", 2); putInt("palette_count", 1); putInt("fluid_color_0", saved)
            putBoolean("idle_enabled", true); putFloat("idle_interval", 0.05f)
        }
        WallpaperHost(FluidSimulationService::class.java, 360, 640).use { host ->
            val splats = GlRecord.count("point")
            // Ten programs must be linked in the single GL setup, and each of the four ticks must
            // draw and swap.
            host.stepDrawing(4, programs = 10)
            // An idle splat in the saved colour, its dye ten times a touch's.
            assertTrue("idle splat", GlRecord.count("point") > splats)
            // rgb divides each channel by 255 and then scales it, here by 1.5.
            assertArrayEquals(rgb(saved, 1.5f), GlRecord.last("color"), 1e-4f)

            host.touch(MotionEvent.ACTION_DOWN, 270f, 480f)
            // 270/360 gives 0.75 across; y is flipped, so 1 - 480/640 gives 0.25.
            assertArrayEquals(floatArrayOf(0.75f, 0.25f), GlRecord.last("point"), 1e-4f)
            // A touch's dye is the colour scaled by 0.15.
            assertArrayEquals(rgb(saved, 0.15f), GlRecord.last("color"), 1e-4f)
        }
    }
}
