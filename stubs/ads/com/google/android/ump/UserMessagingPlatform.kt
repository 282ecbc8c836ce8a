// Stand-in for the User Messaging Platform SDK (com.google.android.ump), for running the app here.
// This is not the real SDK: no form is ever shown, and forms close with no error.
package com.google.android.ump

import android.app.Activity
import android.content.Context

/** Called when a consent or privacy-options form closes, with its error or `null`. */
fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
}

/** Entry point; hands out the single per-process [ConsentInformation]. */
object UserMessagingPlatform {

    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    /** No form is required, so [listener] gets `null` at once. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }

    /** The form closes at once with no error. */
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}
