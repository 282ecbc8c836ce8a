/*
 * Tests the app settings activity. Choosing Dark is stored as theme mode 2 and makes the next
 * settings screen render dark. Back finishes the activity. The Privacy options entry appears only
 * while the consent information reports that privacy options are required. Each open() builds a
 * new activity, so the stored theme and the current consent status are read fresh.
 */
package com.ralmelin.wallplayz.ui.settings

import android.graphics.Color
import com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus
import com.google.android.ump.UserMessagingPlatform
import com.ralmelin.wallplayz.host.Screen
import com.ralmelin.wallplayz.ui.theme.ThemePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSettingsTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Screen(Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()).apply { idle() }

    @Test
    fun darkIsSavedAndDrawsTheNextActivityDark() {
        open().tap("Dark")
        assertEquals(2, ThemePrefs.themeMode(app))
        // A second, new activity is needed, since the theme is checked as it is applied when an
        // activity is created.
        val shot = open().capture()
        // Samples the horizontal middle, three quarters of the way down.
        val bg = shot.getPixel(shot.width / 2, shot.height * 3 / 4)
        // Dark means the three channels sum to less than 120 out of a possible 765; the pixel's
        // hex value goes in the message.
        assertTrue("background %08x".format(bg), Color.red(bg) + Color.green(bg) + Color.blue(bg) < 120)
    }

    @Test
    fun backFinishes() {
        val screen = open()
        screen.tap("Back")
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun privacyEntryOnlyWhileConsentRequiresIt() {
        val consent = UserMessagingPlatform.getConsentInformation(app)
        // The consent information is one per process, so setting its status here changes what the
        // next opened activity sees.
        consent.privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED
        assertFalse(open().has("Privacy options"))
        consent.privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED
        assertTrue(open().has("Privacy options"))
    }
}
