// Stand-in for the User Messaging Platform SDK (com.google.android.ump), for running the app here.
// This is not the real SDK.
package com.google.android.ump

/** Parameters for a consent info update; the stand-in carries none. */
class ConsentRequestParameters private constructor() {
    class Builder {
        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}
