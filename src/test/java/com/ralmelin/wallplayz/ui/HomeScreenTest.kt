/*
 * Drives the launcher activity's Compose home screen through the Screen helper, tapping items by
 * their text. Each test then checks which activity or wallpaper-chooser intent a tap started.
 * Started intents come from Robolectric's shadow, one per call to started(), in the order the taps
 * made them. Game entries need the Games tab tapped first, while Matrix Rain can be tapped without
 * it.
 */
package com.ralmelin.wallplayz.ui

import android.app.WallpaperManager
import android.content.ComponentName
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ralmelin.wallplayz.MainActivity
import com.ralmelin.wallplayz.games.catchstar.CatchStarService
import com.ralmelin.wallplayz.host.Screen
import com.ralmelin.wallplayz.ui.customizer.GameThemeCustomizerActivity
import com.ralmelin.wallplayz.ui.customizer.MatrixCustomizerActivity
import com.ralmelin.wallplayz.ui.settings.AppSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeScreenTest {

    /**
     * setup() takes the activity through create, start and resume, so its content is composed
     * before Screen wraps it.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen = Screen(activity).apply { idle() }
    /**
     * nextStartedActivity removes and returns the oldest intent started, or null once none are
     * left, so each call uses one up.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * True only when the node's Text semantics hold an entry equal to text; a node with no Text
     * property gives false.
     */
    private fun SemanticsNode.shows(text: String) =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    @Test
    fun gamesShowsTheThreeGames() {
        screen.tap("Games")
        // The first argument is only the failure message: the screen's texts, which show what was
        // there when the check fails.
        assertTrue(screen.texts().toString(), listOf("Tic Tac Toe", "Dots and Boxes", "Catch the Star").all(screen::has))
        // Fluid Simulation belongs to the other list, so its absence shows that the list was
        // replaced rather than added to.
        assertFalse(screen.has("Fluid Simulation"))
    }

    @Test
    fun tappingAnEntryStartsItsCustomizer() {
        screen.tap("Matrix Rain")
        // The !! fails the test if the intent has no explicit component; only the class name is
        // compared.
        assertEquals(MatrixCustomizerActivity::class.java.name, started().component!!.className)
        screen.tap("Games")
        screen.tap("Dots and Boxes")
        val intent = started()
        assertEquals(GameThemeCustomizerActivity::class.java.name, intent.component!!.className)
        // The game travels as a short key in EXTRA_GAME: here "dots" for Dots and Boxes.
        assertEquals("dots", intent.getStringExtra(GameThemeCustomizerActivity.EXTRA_GAME))
    }

    @Test
    fun setAsksForThatEntrysService() {
        screen.tap("Games")
        val nodes = screen.nodes()
        // Several cards carry a Set button, so the Catch the Star card's bounds pick out which one
        // to tap.
        val card = nodes.first { it.shows("Catch the Star") }.boundsInRoot
        // Among the nodes showing Set, this takes the index of the first one whose centre lies
        // inside that card, and passes it to tap as the match number.
        screen.tap("Set", nodes.filter { it.shows("Set") }.indexOfFirst { card.contains(it.boundsInRoot.center) })
        val intent = started()
        // Set opens the live-wallpaper chooser, not a customizer, and names the service as a
        // component extra.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        assertEquals(
            ComponentName(activity, CatchStarService::class.java),
            intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java)
        )
    }

    @Test
    fun settingsButtonStartsAppSettings() {
        screen.tap("Settings")
        assertEquals(AppSettingsActivity::class.java.name, started().component!!.className)
    }
}
