/*
 * Opens each wallpaper customizer, taps one option and Save, then checks three things. The value
 * must reach the customizer's SharedPreferences file under the expected key. A live-wallpaper
 * chooser intent must be started for the matching service. The activity must be finishing. Back,
 * and a game-theme customizer opened without a game, are checked as paths that start no chooser.
 * The fluid palette's Add and Remove buttons are checked against their one-to-eight limit.
 */
package com.ralmelin.wallplayz.ui.customizer

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.ralmelin.wallplayz.games.tictactoe.TicTacToeService
import com.ralmelin.wallplayz.host.Screen
import com.ralmelin.wallplayz.wallpapers.clock.ClockWallpaperService
import com.ralmelin.wallplayz.wallpapers.fluid.FluidSimulationService
import com.ralmelin.wallplayz.wallpapers.magic.MagicTouchService
import com.ralmelin.wallplayz.wallpapers.matrix.MatrixRainService
import com.ralmelin.wallplayz.wallpapers.neon.NeonWavesService
import com.ralmelin.wallplayz.wallpapers.silk.SilkFlowService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CustomizersTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Opens the same named private preferences file the customizer writes, so saved values can be
     * read straight after Save.
     */
    private fun store(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun open(cls: Class<out Activity>, game: String? = null): Screen {
        // The game extra is added only when game is non-null;
        // gameThemeWithoutGameSavesAndStartsNoChooser depends on it being absent.
        val intent = Intent(app, cls).apply { game?.let { putExtra(GameThemeCustomizerActivity.EXTRA_GAME, it) } }
        // setup() brings the activity up to resumed, so its Compose content exists before Screen
        // wraps it.
        return Screen(Robolectric.buildActivity(cls, intent).setup().get()).apply { idle() }
    }

    /** Opens the customizer, taps [choice] (its [index]-th match), saves, and checks the store and the chooser. */
    private fun tapAndSave(
        cls: Class<out Activity>, choice: String, prefs: String, key: String, value: Any,
        service: Class<*>, game: String? = null, index: Int = 0,
    ) {
        val screen = open(cls, game)
        screen.tap(choice, index)
        screen.tap("Save")
        // all[key] keeps the stored type, so an Int 1 or a Boolean true must match exactly. The
        // same number stored as a Long would fail.
        assertEquals(value, store(prefs).all[key])
        // Save should start exactly one intent; this takes it off the shadow's queue.
        val chooser = shadowOf(screen.activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
        assertEquals(
            ComponentName(app, service),
            chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java)
        )
        assertTrue(screen.activity.isFinishing)
    }

    /**
     * Tapping Digital stores mode 1 in wp_clock, and the chooser names ClockWallpaperService.
     */
    @Test fun clock() = tapAndSave(ClockCustomizerActivity::class.java, "Digital", "wp_clock", "mode", 1, ClockWallpaperService::class.java)

    /**
     * Palette is stored as color_mode 1; FluidSimulationServiceTest uses color_mode 2 for
     * single-colour mode.
     */
    @Test fun fluid() = tapAndSave(FluidCustomizerActivity::class.java, "Palette", FluidSimulationService.PREFS, "color_mode", 1, FluidSimulationService::class.java)

    /**
     * Matrix and Neon keep quality under u_quality, while Magic Touch uses quality; Low is 0 in
     * all three.
     */
    @Test fun matrix() = tapAndSave(MatrixCustomizerActivity::class.java, "Low", "wp_matrix", "u_quality", 0, MatrixRainService::class.java)

    @Test fun magicTouch() = tapAndSave(MagicTouchCustomizerActivity::class.java, "Low", MagicTouchService.PREFS, "quality", 0, MagicTouchService::class.java)

    @Test fun neon() = tapAndSave(NeonCustomizerActivity::class.java, "Low", "wp_neon", "u_quality", 0, NeonWavesService::class.java)

    /**
     * Aurora is stored as palette 1 in SilkFlowService.PREFS.
     */
    @Test fun silkFlow() = tapAndSave(SilkFlowCustomizerActivity::class.java, "Aurora", SilkFlowService.PREFS, "palette", 1, SilkFlowService::class.java)

    /**
     * The "ttt" extra selects Tic Tac Toe, so the chooser names TicTacToeService. "2 Players"
     * stores pvp as true in the GameThemeSettings file.
     */
    @Test fun gameTheme() = tapAndSave(GameThemeCustomizerActivity::class.java, "2 Players", "GameThemeSettings", "pvp", true, TicTacToeService::class.java, game = "ttt")

    @Test
    fun backSavesNothingAndFinishes() {
        val screen = open(ClockCustomizerActivity::class.java)
        screen.tap("Digital")
        screen.tap("Back")
        // Digital was tapped, but Back discards it: wp_clock holds no keys at all.
        assertTrue(store("wp_clock").all.isEmpty())
        assertNull(shadowOf(screen.activity).nextStartedActivity)
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun gameThemeWithoutGameSavesAndStartsNoChooser() {
        val screen = open(GameThemeCustomizerActivity::class.java)
        screen.tap("Save")
        // Without a game extra, Save still writes the preset, left at midnight because no preset
        // was tapped.
        assertEquals("midnight", store("GameThemeSettings").getString("preset", null))
        assertNull(shadowOf(screen.activity).nextStartedActivity)
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun fluidPaletteKeepsOneToEightColours() {
        // -1 is only the fallback, so a missing palette_count fails both checks.
        val count = { store(FluidSimulationService.PREFS).getInt("palette_count", -1) }
        // Six Removes after switching to Palette must still leave one colour saved.
        open(FluidCustomizerActivity::class.java).apply { tap("Palette"); repeat(6) { tap("Remove") }; tap("Save") }
        assertEquals(1, count())
        // Nine Adds must stop at eight saved colours.
        open(FluidCustomizerActivity::class.java).apply { repeat(9) { tap("Add") }; tap("Save") }
        assertEquals(8, count())
    }
}
