/*
 * Backs CAS.settings; a loadingMode of 0 means automatic loading. applySettings overwrites any
 * interstitialInterval the app set with the remote inter_delay.
 */
package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.AdsSettings

internal class InternalSettings : AdsSettings {
    override var loadingMode = 0
    override var interstitialInterval = 0
    override var allowInterstitialAdsWhenVideoCostAreLower = false

    fun applySettings(context: Context, config: AdsInternalConfig) {
        interstitialInterval = config.inter_delay
    }
}
