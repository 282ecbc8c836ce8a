package com.ralmelin.wallplayz.ads

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Wraps the UMP (User Messaging Platform) consent flow.
 */
class ConsentManager(context: Context) {

    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /** `true` once the SDK is cleared to serve ads. */
    val canRequestAds: Boolean get() = consentInformation.canRequestAds()

    /**
     * Only REQUIRED counts, so NOT_REQUIRED and UNKNOWN both give false.
     */
    val isPrivacyOptionsRequired: Boolean
        get() = consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    /**
     * Requests a consent info update, loads and shows the consent form if
     * required, then calls [onDone] with the form error (or `null`) when the
     * flow completes.
     */
    fun gatherConsent(activity: Activity, onDone: (FormError?) -> Unit) {
        // These are the default parameters, with no debug geography or under-age tag set.
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The form is shown only when the consent status needs it; otherwise onDone gets
                // null at once. The success and failure paths each call onDone once.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { err -> onDone(err) }
            },
            { err -> onDone(err) } // update failed → report the error
        )
    }

    /** Shows the privacy-options form. */
    fun showPrivacyOptionsForm(activity: Activity, onDone: (FormError?) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { err -> onDone(err) }
    }
}
