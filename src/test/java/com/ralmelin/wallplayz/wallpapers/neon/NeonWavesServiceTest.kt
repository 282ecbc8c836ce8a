package com.ralmelin.wallplayz.wallpapers.neon

import android.view.MotionEvent
import com.ralmelin.wallplayz.gl.GlRecord
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.wallpapers.save
import com.ralmelin.wallplayz.wallpapers.stepDrawing
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NeonWavesServiceTest {
    @Test
    fun savedCountGlowAndHueReachTheShaderAndATouchGlowsWhereItLands() {
        save("wp_neon") {
            putInt("count", 2); putFloat("glow", 1.7f); putFloat("hue_base", 0.3f); putBoolean("hue_drift", false)
        }
        WallpaperHost(NeonWavesService::class.java, 360, 640).use { host ->
            host.stepDrawing(3, programs = 1)
            assertArrayEquals(floatArrayOf(2f), GlRecord.last("uCount"), 0f)
            assertArrayEquals(floatArrayOf(1.7f), GlRecord.last("uGlow"), 0f)
            assertArrayEquals(floatArrayOf(0.3f), GlRecord.last("uHue"), 0f)

            host.touch(MotionEvent.ACTION_DOWN, 90f, 160f)
            host.step()
            // x 90/360, y flipped: 1 - 160/640; the glow's strength decays once per frame.
            assertArrayEquals(floatArrayOf(0.25f, 0.75f, 0.94f), GlRecord.last("uTouch"), 1e-4f)
        }
    }
}
