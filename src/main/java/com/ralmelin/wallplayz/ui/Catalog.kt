package com.ralmelin.wallplayz.ui

import android.content.Intent

import com.ralmelin.wallplayz.R
import com.ralmelin.wallplayz.games.catchstar.CatchStarService
import com.ralmelin.wallplayz.games.dotsandboxes.DotsAndBoxesService
import com.ralmelin.wallplayz.games.tictactoe.TicTacToeService
import com.ralmelin.wallplayz.ui.customizer.ClockCustomizerActivity
import com.ralmelin.wallplayz.ui.customizer.FluidCustomizerActivity
import com.ralmelin.wallplayz.ui.customizer.GameThemeCustomizerActivity
import com.ralmelin.wallplayz.ui.customizer.MagicTouchCustomizerActivity
import com.ralmelin.wallplayz.ui.customizer.MatrixCustomizerActivity
import com.ralmelin.wallplayz.ui.customizer.NeonCustomizerActivity
import com.ralmelin.wallplayz.ui.customizer.SilkFlowCustomizerActivity
import com.ralmelin.wallplayz.wallpapers.clock.ClockWallpaperService
import com.ralmelin.wallplayz.wallpapers.fluid.FluidSimulationService
import com.ralmelin.wallplayz.wallpapers.magic.MagicTouchService
import com.ralmelin.wallplayz.wallpapers.matrix.MatrixRainService
import com.ralmelin.wallplayz.wallpapers.neon.NeonWavesService
import com.ralmelin.wallplayz.wallpapers.silk.SilkFlowService

/**
 * Every live wallpaper and game WallPlayz ships.
 */
val Catalog: List<CatalogEntry> = listOf(
    CatalogEntry("Fluid Simulation", "GPU · push it around", R.drawable.thumb_fluid, Category.WALLPAPERS,
        FluidSimulationService::class.java, { Intent(it, FluidCustomizerActivity::class.java) }),
    CatalogEntry("Neon Waves", "GPU · glowing ribbons", R.drawable.thumb_neon, Category.WALLPAPERS,
        NeonWavesService::class.java, { Intent(it, NeonCustomizerActivity::class.java) }),
    CatalogEntry("Matrix Rain", "Falling code rain", R.drawable.thumb_matrix, Category.WALLPAPERS,
        MatrixRainService::class.java, { Intent(it, MatrixCustomizerActivity::class.java) }),
    CatalogEntry("Magic Touch", "GPU · swirling colour smoke", R.drawable.thumb_magic, Category.WALLPAPERS,
        MagicTouchService::class.java, { Intent(it, MagicTouchCustomizerActivity::class.java) }),
    CatalogEntry("Silk Flow", "GPU · calm liquid silk", R.drawable.thumb_silk, Category.WALLPAPERS,
        SilkFlowService::class.java, { Intent(it, SilkFlowCustomizerActivity::class.java) }),
    CatalogEntry("Custom Clock", "Analog or digital", R.drawable.thumb_clock, Category.WALLPAPERS,
        ClockWallpaperService::class.java, { Intent(it, ClockCustomizerActivity::class.java) }),
    CatalogEntry("Tic Tac Toe", "vs AI or 2 players", R.drawable.thumb_tictactoe, Category.GAMES,
        TicTacToeService::class.java,
        { Intent(it, GameThemeCustomizerActivity::class.java).putExtra(GameThemeCustomizerActivity.EXTRA_GAME, "ttt") }),
    CatalogEntry("Dots and Boxes", "vs AI or 2 players", R.drawable.thumb_dots, Category.GAMES,
        DotsAndBoxesService::class.java,
        { Intent(it, GameThemeCustomizerActivity::class.java).putExtra(GameThemeCustomizerActivity.EXTRA_GAME, "dots") }),
    CatalogEntry("Catch the Star", "One-finger arcade", R.drawable.thumb_star, Category.GAMES,
        CatchStarService::class.java,
        { Intent(it, GameThemeCustomizerActivity::class.java).putExtra(GameThemeCustomizerActivity.EXTRA_GAME, "star") }),
)
