package com.ralmelin.wallplayz

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.ralmelin.wallplayz.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun startsOnWallpapersWithAdsInitialisedOnceAndBannerShown() {
        MobileAds.initializeCount = 0
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val screen = Screen(activity)
        screen.idle()

        assertTrue(screen.texts().toString(), screen.has("Fluid Simulation") && screen.has("Matrix Rain"))
        assertTrue(!screen.has("Tic Tac Toe"))
        assertEquals(1, MobileAds.initializeCount)
        val ad = generateSequence(listOf<android.view.View>(activity.window.decorView)) { level ->
            level.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }
                .ifEmpty { null }
        }.flatten().filterIsInstance<AdView>().single()
        assertEquals(context.getString(R.string.admob_banner_id), ad.adUnitId)
        assertEquals(1, ad.loadCount)
        screen.save(java.io.File("target/screens/home.png"))
    }
}
