/*
 * Gathers ad consent, starts the Mobile Ads SDK once ads are allowed, and shows the home screen
 * whose banner flag follows adsReady. maybeInitAds is called right away and again when the consent
 * flow finishes, so ads start on whichever path first permits them, and adsInitialised lets only
 * the first permitted call proceed.
 */
package com.ralmelin.wallplayz

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import com.google.android.gms.ads.MobileAds
import com.ralmelin.wallplayz.ads.ConsentManager
import com.ralmelin.wallplayz.ui.HomeScreen
import com.ralmelin.wallplayz.ui.settings.AppSettingsActivity
import com.ralmelin.wallplayz.ui.theme.WallPlayzTheme

/**
 * Android entry-point.
 *
 * Responsibilities specific to Android:
 *  - Gather UMP consent before loading ads
 *  - Initialise the Google Mobile Ads SDK (AdMob) once ads may be requested
 */
class MainActivity : ComponentActivity() {

    private lateinit var consentManager: ConsentManager
    private var adsInitialised = false
    private val adsReady = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        consentManager = ConsentManager(this)
        consentManager.gatherConsent(this) {
            maybeInitAds()
        }
        // Covers consent stored from an earlier launch, so initialisation need not wait for the
        // consent update.
        maybeInitAds()

        setContent {
            WallPlayzTheme {
                val adsLoaded by adsReady
                HomeScreen(adsLoaded = adsLoaded) {
                    startActivity(Intent(this, AppSettingsActivity::class.java))
                }
            }
        }
    }

    private fun maybeInitAds() {
        if (adsInitialised || !consentManager.canRequestAds) return
        // Set before the thread starts, so any later call returns early.
        adsInitialised = true
        Thread {
            MobileAds.initialize(this) {
                runOnUiThread {
                    // Written on the UI thread, after which HomeScreen recomposes with adsLoaded
                    // true.
                    adsReady.value = true
                }
            }
        }.start()
    }
}
