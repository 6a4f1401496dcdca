// Stand-in for the older Google consent library (com.google.ads.consent), the members that Option and SplashScreen
// name: an ad service. No consent form is ever loaded here, so showing one reports an error to its listener.
package com.google.ads.consent

import android.content.Context
import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(reason: String?) {}
}

class ConsentForm private constructor(private val listener: ConsentFormListener?) {
    fun show() {
        listener?.onConsentFormError("Consent form is not ready to be displayed.")
    }

    class Builder(context: Context, privacyUrl: URL) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = this
        fun withNonPersonalizedAdsOption() = this
        fun withAdFreeOption() = this
        fun build() = ConsentForm(listener)
    }
}
