package com.ralmelin.wallplayz.games.tictactoe

import android.graphics.Rect
import com.ralmelin.wallplayz.find
import com.ralmelin.wallplayz.games.theme.GameThemeManager
import com.ralmelin.wallplayz.host.WallpaperHost
import com.ralmelin.wallplayz.near
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicTacToeTest {
    // 360x640: the board is 288 px square at (36, 176), cells 96 px, row-major.
    private val palette = GameThemeManager.PRESETS.getValue("midnight")
    private fun centre(cell: Int) = 84f + 96 * (cell % 3) to 224f + 96 * (cell / 3)

    /** The board as drawn: X in the primary colour, O in the secondary, '.' empty. */
    private fun board(host: WallpaperHost) = (0..8).joinToString("") { cell ->
        val (x, y) = centre(cell)
        val area = Rect(x.toInt() - 36, y.toInt() - 36, x.toInt() + 36, y.toInt() + 36)
        when {
            host.frame.find(area, near(palette.primary, 8)).size > 40 -> "X"
            host.frame.find(area, near(palette.secondary, 8)).size > 40 -> "O"
            else -> "."
        }
    }

    private fun tap(host: WallpaperHost, cell: Int) = centre(cell).let { (x, y) -> host.tap(x, y) }

    @Test
    fun aTapMarksThatCellAndTheAiAnswers() = WallpaperHost(TicTacToeService::class.java).use { host ->
        tap(host, 4)
        host.run(0.3)
        assertEquals("....X....", board(host))
        host.run(1.0)
        // Perfect play answers a centre X with the first corner.
        assertEquals("O...X....", board(host))
    }

    @Test
    fun inTwoPlayerModeTheNextTapIsTheOtherPlayers() {
        RuntimeEnvironment.getApplication().getSharedPreferences(GameThemeManager.PREFS, 0).edit().putBoolean("pvp", true).commit()
        WallpaperHost(TicTacToeService::class.java).use { host ->
            tap(host, 4)
            host.run(1.0)
            assertEquals("....X....", board(host))
            tap(host, 8)
            host.run(1.0)
            assertEquals("....X...O", board(host))
        }
    }

    @Test
    fun tapsJustAboveOrLeftOfTheBoardAreIgnored() = WallpaperHost(TicTacToeService::class.java).use { host ->
        host.tap(84f, 150f)   // on the status line above cell 0
        host.tap(20f, 224f)   // left of cell 0
        host.run(1.5)
        assertEquals(".........", board(host))
    }
}
