// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), for running the app here.
// This is not the real SDK.
package com.google.android.gms.ads

/** An ad's size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The standard 320 x 50 dp banner. */
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}
