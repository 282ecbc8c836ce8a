// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), for running the app here.
// This is not the real SDK.
package com.google.android.gms.ads

/** An ad request; the stand-in carries no targeting. */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
