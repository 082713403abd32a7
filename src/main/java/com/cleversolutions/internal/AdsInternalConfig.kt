/*
 * Gson matches JSON keys to field names exactly as written, so renaming a field changes the key it
 * reads.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.ProviderConfig

/** The remote settings, as Gson reads them. Waterfalls are indexes into providers. */
class AdsInternalConfig {
    /**
     * ConfigCache and ConfigLoader set this to true after reading. A freshly built instance stays
     * false.
     */
    var actual = false
    /**
     * Entries may be null; the Banner, Interstitial and Rewarded arrays hold positions in this
     * array.
     */
    var providers: Array<ProviderConfig?> = arrayOf()
    var Banner = IntArray(0)
    var Interstitial = IntArray(0)
    var Rewarded = IntArray(0)
    var bEcpm = FloatArray(0)
    var iEcpm = FloatArray(0)
    var rEcpm = FloatArray(0)
    var admob_app_id: String? = null
    var applovin_app_id: String? = null
    var privacy = 0
    /** 1 asks for the user's consent when none is stored. */
    var consentFlow = 0
    var inter_delay = 0
    var banner_refresh = 0
    var appName: String? = null
    var Location = 0
    var privacyPref = 0
    var userCountry: String? = null
    var userIP: String? = null
    var sdkVersion: String? = null
}
