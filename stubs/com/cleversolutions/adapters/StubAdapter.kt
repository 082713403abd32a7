/*
 * STAND-IN: a stand-in ad network for running and testing the mediation core without a real one.
 * Each provider's settings say what it does: "fill" ("false" gives no fill), "bid" (the price it
 * bids; with no "bid" the provider has no bidder; a won bid always brings its ad). It shows a
 * plain dialog, or a plain View for a banner, and reports back as a network would.
 */
package com.cleversolutions.adapters

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.ProviderConfig
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ApplicationState

class StubAdapter : MediationAdapter() {
    override fun initBidding(flag: Int, info: ProviderConfig, size: AdSize?): BiddingUnit? =
        info.settings["bid"]?.let { StubBidder(info, it.toDouble(), AdType.entries.first { type -> type.toFlag() == flag }) }

    override fun createAgent(type: AdType, info: ProviderConfig, size: AdSize?): MediationAgent =
        StubAgent(type, info, info.settings["fill"] != "false")
}

class StubAgent(private val type: AdType, info: ProviderConfig, private val fill: Boolean) : MediationAgent(info) {
    override val view: View? by lazy {
        TextView(ApplicationState.application.context).apply {
            text = if (networkInfo.isTest) "Test Ad" else "Ad"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
        }
    }

    override fun requestAd() = CASHandler.post {
        if (fill) onRequestSuccess() else onRequestFailed(1001, 3)
    }

    override fun showAd(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (networkInfo.isTest) "Test Ad" else "Ad")
            .setMessage("$network ${type.name}")
            .setPositiveButton("Close") { _, _ -> if (type == AdType.Rewarded) onAdCompleted() }
            .setOnDismissListener { onAdClosed() }
        if (type == AdType.Rewarded) builder.setNegativeButton("Skip", null)
        builder.show()
    }
}

class StubBidder(info: ProviderConfig, private val price: Double, private val type: AdType) : BiddingUnit(info) {
    override val network: String
        get() = "StubBidding"

    override fun bid() = CASHandler.post { onBid(price) }

    override fun createAgent(): MediationAgent = StubAgent(type, networkInfo, true)
}
