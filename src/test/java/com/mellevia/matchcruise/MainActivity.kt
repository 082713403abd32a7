/*
 * Starts a manager for the app's own id with Interstitial and Rewarded on, prints each
 * initialization and load event, and shows an interstitial on the first interstitial load.
 * onAdLoaded is the only trigger, so no show happens until a load succeeds.
 */
package com.mellevia.matchcruise

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.ManagerBuilder

/** The example: starts the library as the host app does and shows an interstitial once loaded. */
class MainActivity : Activity() {
    lateinit var manager: MediationManager
    /**
     * Set before the show, so later interstitial loads, such as the one after the ad closes, do
     * not show again.
     */
    private var shown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = ManagerBuilder(this).apply {
            managerId = BuildConfig.APPLICATION_ID
            enabledFlags = AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
            listener = object : InitializationListener {
                override fun onCASInitialized(config: InitialConfiguration) = print("initialized, error: ${config.error}")
            }
        }.build()
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                print("loaded $type")
                if (type == AdType.Interstitial && !shown) {
                    shown = true
                    manager.showInterstitial(this@MainActivity, object : AdCallback {
                        override fun onComplete() = print("shown")
                        override fun onClosed() = print("closed")
                        override fun onShowFailed(message: String) = print("show failed: $message")
                    })
                }
            }

            override fun onAdFailedToLoad(type: AdType, error: String) = print("failed to load $type: $error")
        })
    }

    /**
     * The prefix marks the example's lines in test output.
     */
    private fun print(line: String) = println("Example: $line")
}
