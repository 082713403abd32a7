/*
 * The public face of one ad manager, keyed by managerID. Apps load and show interstitial and
 * rewarded ads through it and switch ad types on or off. They subscribe to load and status events
 * through CASEvent lists. Return-to-app interstitials can be switched on or off, or skipped for
 * the next return only.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.basement.CASEvent

interface MediationManager {
    val managerID: String
    val isDemoAdMode: Boolean
    val onAdLoadEvent: CASEvent<AdLoadCallback>
    val onStatusChanged: CASEvent<AdStatusListener>
    val isInterstitialReady: Boolean
    val isRewardedAdReady: Boolean
    val isFullscreenAdVisible: Boolean
    var lastPageAdContent: LastPageAdContent?

    fun isEnabled(type: AdType): Boolean
    fun setEnabled(type: AdType, enabled: Boolean)
    fun loadInterstitial()
    fun loadRewardedAd()
    fun showInterstitial(activity: Activity, handler: AdCallback?)
    fun showRewardedAd(activity: Activity, handler: AdCallback?)
    fun enableAppReturnAds(callback: AdCallback)
    fun disableAppReturnAds()
    fun skipNextAppReturnAds()
}
