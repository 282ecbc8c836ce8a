/*
 * Checks the neon waves wallpaper from saved settings to shader uniforms. The saved count, glow
 * and hue are uploaded unchanged, and a touch sets the touch uniform. Once the surface is
 * destroyed, no buffer swap may follow, even while the render thread still has work queued. The
 * second test lets the render looper run on its own thread, then waits on a latch posted behind
 * all queued work.
 */
package com.ralmelin.wallplayz.wallpapers.neon

import android.os.Handler
import android.view.MotionEvent
import com.ralmelin.wallplayz.gl.GlRecord
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.wallpapers.save
import com.ralmelin.wallplayz.wallpapers.stepDrawing
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class NeonWavesServiceTest {
    @Test
    fun savedCountGlowAndHueReachTheShaderAndATouchGlowsWhereItLands() {
        save("wp_neon") {
            // hue_drift off leaves uHue at exactly the saved 0.3 after three ticks.
            putInt("count", 2); putFloat("glow", 1.7f); putFloat("hue_base", 0.3f); putBoolean("hue_drift", false)
        }
        WallpaperHost(NeonWavesService::class.java, 360, 640).use { host ->
            host.stepDrawing(3, programs = 1)
            // The integer count 2 reaches the shader as the float 2; a tolerance of 0 demands
            // exact values.
            assertArrayEquals(floatArrayOf(2f), GlRecord.last("uCount"), 0f)
            assertArrayEquals(floatArrayOf(1.7f), GlRecord.last("uGlow"), 0f)
            assertArrayEquals(floatArrayOf(0.3f), GlRecord.last("uHue"), 0f)

            // The touch lands at a quarter of the width and a quarter of the height down, which
            // gives the uTouch values checked below.
            host.touch(MotionEvent.ACTION_DOWN, 90f, 160f)
            host.step()
            // x 90/360, y flipped: 1 - 160/640; the glow's strength decays once per frame.
            assertArrayEquals(floatArrayOf(0.25f, 0.75f, 0.94f), GlRecord.last("uTouch"), 1e-4f)
        }
    }

    @Test
    fun noFrameSwapsAfterTheSurfaceIsDestroyed() = WallpaperHost(NeonWavesService::class.java).use { host ->
        host.step()
        // The render thread runs on its own: a slow frame is under way and another is queued when
        // the surface goes away.
        shadowOf(host.thread.looper).unPause()
        // A Handler on the render looper, for posting work into the same queue the engine uses.
        val gl = Handler(host.thread.looper)
        // Blocks the render thread for 300 ms, so anything the engine posts next waits behind it.
        gl.post { Thread.sleep(300) }
        // Becoming visible queues a frame behind the sleep, and the surface is destroyed before
        // that frame can run.
        host.engine.onVisibilityChanged(true)
        host.engine.onSurfaceDestroyed(host.holder)
        // Swaps counted once the surface is gone; none may be added after this.
        val swaps = GlRecord.swaps
        val drained = CountDownLatch(1)
        // A looper runs its messages in order, so the latch opens only after the sleep and the
        // frame queued before it have both run.
        gl.post { drained.countDown() }
        drained.await()
        // Equal counts mean the queued frame ran without swapping onto the destroyed surface.
        assertEquals(swaps, GlRecord.swaps)
    }
}
