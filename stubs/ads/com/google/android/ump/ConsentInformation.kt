// Stand-in for the User Messaging Platform SDK (com.google.android.ump), for running the app here.
// This is not the real SDK: the update always succeeds at once and no consent is asked for.
package com.google.android.ump

import android.app.Activity

/**
 * Consent state, one per process. Ads may be requested once an update has succeeded.
 * [privacyOptionsRequirementStatus] is settable only on this stand-in, so tests can switch it.
 */
class ConsentInformation internal constructor() {

    enum class PrivacyOptionsRequirementStatus { REQUIRED, NOT_REQUIRED, UNKNOWN }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    @Volatile
    private var updated = false

    var privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus =
        PrivacyOptionsRequirementStatus.REQUIRED

    fun canRequestAds(): Boolean = updated

    /** Succeeds synchronously: [onSuccess] is called before this returns. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        updated = true
        onSuccess.onConsentInfoUpdateSuccess()
    }
}
