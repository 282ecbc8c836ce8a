/*
 * Checks the touch effect engine's fixed particle pool. Spawning stops at 512 live particles, and
 * expiry or reset frees every slot so that spawning works again. Drawn rings are counted through a
 * Canvas subclass, so the count is the number of live particles.
 */
package com.ralmelin.wallplayz.touch

import android.graphics.Canvas
import android.graphics.Paint
import com.ralmelin.wallplayz.settings.TouchSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchEffectEngineTest {
    // One ring per tap with RIPPLE; each ring is one circle drawn.
    private val fx = TouchEffectEngine().apply { settings = TouchSettings(type = TouchEffectType.RIPPLE) }

    private fun drawn(): Int {
        var n = 0
        // Only drawCircle is overridden, so a bare Canvas renders nothing and n ends as the number
        // of live rings.
        fx.draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { n++ }
        })
        return n
    }

    @Test
    fun aFullPoolTakesNoMoreAndExpiredParticlesFreeEverySlot() {
        // 600 taps are more than the pool holds; the 88 extra taps add nothing, so exactly 512
        // rings draw.
        repeat(600) { fx.onDown(10f, 10f) }
        assertEquals(512, drawn())
        // A 5-second step must outlast every ring's life, as hasActive then confirms.
        fx.update(5f)
        assertFalse(fx.hasActive())
        repeat(600) { fx.onDown(10f, 10f) }
        assertEquals(512, drawn())
    }

    @Test
    fun resetClearsThePoolAndSpawningStartsAgain() {
        repeat(600) { fx.onDown(10f, 10f) }
        fx.reset()
        assertFalse(fx.hasActive())
        assertEquals(0, drawn())
        fx.onDown(10f, 10f)
        assertEquals(1, drawn())
    }
}
