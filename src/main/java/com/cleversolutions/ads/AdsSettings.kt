/*
 * Settings an app may change at runtime; CAS.settings holds the shared instance.
 */
package com.cleversolutions.ads

interface AdsSettings {
    /** 5 is manual loading; any other value loads automatically. */
    var loadingMode: Int
    /** Seconds that must pass after an interstitial closes before the next one shows. */
    var interstitialInterval: Int
    var allowInterstitialAdsWhenVideoCostAreLower: Boolean
}
