package com.ralmelin.wallplayz.games.catchstar

import android.graphics.Rect
import android.view.MotionEvent
import com.ralmelin.wallplayz.find
import com.ralmelin.wallplayz.games.theme.GameThemeManager
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.near
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatchStarTest {
    // 360x640: the basket (primary colour) rides at y 550, half-width 30.6; stars (secondary or
    // gold) fall from the top.
    private val palette = GameThemeManager.PRESETS.getValue("midnight")
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GameThemeManager.PREFS, 0)

    private fun basketX(host: WallpaperHost) = host.frame.find(Rect(0, 525, 360, 585), near(palette.primary, 8)).map { it.x }.average()

    @Test
    fun theBasketFollowsADrag() = WallpaperHost(CatchStarService::class.java).use { host ->
        assertEquals(180.0, basketX(host), 3.0)
        host.drag(180f to 560f, 300f to 560f)
        host.run(0.5)
        assertEquals(300.0, basketX(host), 3.0)
    }

    @Test
    fun aLostGameKeepsTheBestScoreInStarBest() = WallpaperHost(CatchStarService::class.java).use { host ->
        // Plays: chases the lowest star until one is caught (the accent catch ring shows), then
        // keeps the basket away from the lowest star until three are missed.
        var caught = false
        host.touch(MotionEvent.ACTION_DOWN, 180f, 560f)
        var frames = 0
        while (prefs.getInt("star_best", 0) == 0 && frames++ < 6000) {
            host.step()
            if (frames % 3 != 0) continue
            caught = caught || host.frame.find(Rect(0, 500, 360, 600), near(palette.accent, 8)).isNotEmpty()
            val star = host.frame.find(Rect(0, 0, 360, 520)) { near(palette.secondary, 8)(it) || near(0xFFFFD24A.toInt(), 8)(it) }
                .maxByOrNull { it.y } ?: continue
            host.touch(MotionEvent.ACTION_MOVE, if (!caught) star.x.toFloat() else if (star.x > 180) 20f else 340f, 560f)
        }
        val score = host.engine.javaClass.getDeclaredField("score").apply { isAccessible = true }.getInt(host.engine)
        assertTrue("best ${prefs.getInt("star_best", 0)} after $frames frames", score > 0)
        assertEquals(score, prefs.getInt("star_best", 0))
    }

    @Test
    fun aThemePickedWhileHiddenRepaintsTheBackground() = WallpaperHost(CatchStarService::class.java).use { host ->
        val paper = GameThemeManager.PRESETS.getValue("paper").background
        host.engine.onVisibilityChanged(false)
        prefs.edit().putString("preset", "paper").commit()
        host.engine.onVisibilityChanged(true)
        host.step()
        val px = host.frame.getPixel(2, 560)
        assertTrue("background ${Integer.toHexString(px)}", near(paper, 8)(px))
    }
}
