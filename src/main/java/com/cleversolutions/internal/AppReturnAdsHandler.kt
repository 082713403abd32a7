/*
 * ApplicationState calls onAppReturn on the handler stored in current when the app comes back. The
 * work is posted to the library thread, where a pending skip is used up instead of showing an ad.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.MediationManagerImpl

/** Shows an interstitial when the user comes back to the app, unless skipNext is set. */
internal class AppReturnAdsHandler(
    val manager: MediationManagerImpl,
    private val callback: AdCallback,
    private val controller: AdRequestController?
) {
    @Volatile
    var skipNext = false

    fun onAppReturn(activity: Activity) = CASHandler.post {
        // One skip covers only one return, because the flag resets here. Otherwise the handler's
        // own controller is used, or else the manager's interstitial one; nothing shows when
        // neither exists.
        if (skipNext) skipNext = false
        else (controller ?: manager.findManager(AdType.Interstitial, null))?.show(activity, callback, true)
    }

    companion object {
        @Volatile
        var current: AppReturnAdsHandler? = null
    }
}
