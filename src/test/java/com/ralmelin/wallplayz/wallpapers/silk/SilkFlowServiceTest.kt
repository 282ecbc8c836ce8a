package com.ralmelin.wallplayz.wallpapers.silk

import android.view.MotionEvent
import com.ralmelin.wallplayz.gl.GlRecord
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.wallpapers.rgb
import com.ralmelin.wallplayz.wallpapers.save
import com.ralmelin.wallplayz.wallpapers.stepDrawing
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SilkFlowServiceTest {
    @Test
    fun savedPaletteReachesTheSplats() {
        // Forest; no drift, so no ambient currents splat between the touch and the check.
        save(SilkFlowService.PREFS) { putInt("palette", 3); putFloat("drift", 0f) }
        WallpaperHost(SilkFlowService::class.java, 360, 640).use { host ->
            host.stepDrawing(3, programs = 9)
            host.touch(MotionEvent.ACTION_DOWN, 180f, 320f)
            // The ink walks the palette slowly (0.045 per second): a touch this early is its first colour.
            assertArrayEquals(rgb(SilkFlowService.PALETTES[3][0], 0.22f), GlRecord.last("color"), 2e-3f)
        }
    }
}
