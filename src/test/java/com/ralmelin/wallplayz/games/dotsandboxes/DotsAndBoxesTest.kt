package com.ralmelin.wallplayz.games.dotsandboxes

import android.graphics.Rect
import com.ralmelin.wallplayz.find
import com.ralmelin.wallplayz.games.theme.GameThemeManager
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.near
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DotsAndBoxesTest {

    @Test
    fun aTapNearAFreeEdgeDrawsThatEdge() = WallpaperHost(DotsAndBoxesService::class.java).use { host ->
        // 360x640: 4x5 boxes of 70.2 px from (39.6, 144.5); the top-left box's top edge runs
        // from x 39.6 to 109.8 at y 144.5.
        val primary = near(GameThemeManager.PRESETS.getValue("midnight").primary, 8)
        val board = Rect(30, 135, 330, 505)
        assertTrue(host.step().find(board, primary).isEmpty())
        host.tap(78f, 152f)
        val drawn = host.run(0.3).find(board, primary)
        assertTrue("${drawn.size} pixels", drawn.size > 150)
        assertTrue(drawn.all { it.x in 40..110 && it.y in 140..149 })
    }
}
