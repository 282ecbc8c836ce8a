// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), for running the app here.
// This is not the real SDK: it serves no ads and makes no network calls.
package com.google.android.gms.ads

import android.content.Context

/** Status passed to [OnInitializationCompleteListener]; the stand-in carries nothing. */
class InitializationStatus

/** Called once initialisation has finished. */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

/**
 * Initialises at once and calls the listener once per call. [initializeCount] exists only on
 * this stand-in, so tests can check the SDK was initialised exactly once.
 */
object MobileAds {
    @Volatile
    var initializeCount = 0

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        initializeCount++
        listener.onInitializationComplete(InitializationStatus())
    }
}
