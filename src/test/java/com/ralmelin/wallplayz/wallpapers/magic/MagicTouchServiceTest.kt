/*
 * Checks that the magic touch wallpaper colours a touch splat by where it lands: the saved warm
 * colour below the middle of the screen and the saved cool colour above it. splatsHueOf reads the
 * last point and colour uniforms from GlRecord, turns the colour back into a hue, and compares it
 * with the saved colour's hue around the colour circle.
 */
package com.ralmelin.wallplayz.wallpapers.magic

import android.graphics.Color
import android.view.MotionEvent
import com.ralmelin.wallplayz.gl.GlRecord
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.wallpapers.save
import com.ralmelin.wallplayz.wallpapers.stepDrawing
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MagicTouchServiceTest {
    private val warm = 0xFFFF8800.toInt()   // hue 32
    private val cool = 0xFF00CC88.toInt()   // hue 160

    /** Touches at ([x], [y]) and checks the dye splat's hue is [color]'s, within the ±35° jitter. */
    private fun WallpaperHost.splatsHueOf(color: Int, x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        // The point is normalised and y is flipped: (100, 500) on 360x640 gives about (0.2778,
        // 0.21875).
        assertArrayEquals(floatArrayOf(x / width, 1 - y / height), GlRecord.last("point"), 1e-4f)
        // Undoes the 0.6 factor on the uniform to get back 0..255 channels, clamping any
        // overshoot.
        val c = GlRecord.last("color")!!.map { (it / 0.6f * 255).toInt().coerceIn(0, 255) }
        val got = FloatArray(3).also { Color.RGBToHSV(c[0], c[1], c[2], it) }[0]
        val want = FloatArray(3).also { Color.colorToHSV(color, it) }[0]
        // Hue distance wraps at 360: 350 and 10 are 20 apart, not 340.
        val d = abs(got - want).let { minOf(it, 360 - it) }
        // 36 allows the ±35° jitter plus a degree lost to whole-number channels.
        assertTrue("splat hue $got, saved $want", d <= 36f)
        // Lifting the finger ends this touch before the next check starts a new one.
        touch(MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun warmColourBelowTheMiddleAndCoolAbove() {
        save(MagicTouchService.PREFS) { putInt("warm_color", warm); putInt("cool_color", cool) }
        WallpaperHost(MagicTouchService::class.java, 360, 640).use { host ->
            host.stepDrawing(3, programs = 9)
            // y 500 of 640 is below the middle, so the warm colour applies; y 120 is above it and
            // should give the cool colour.
            host.splatsHueOf(warm, 100f, 500f)
            host.splatsHueOf(cool, 260f, 120f)
        }
    }
}
