/*
 * An adapter moves from state 1 to 2 once validated and creates one agent per ad type and size. By
 * default initBidding throws Kotlin's NotImplementedError, which is an Error, so a catch of
 * Exception does not stop it.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit

/** A network's entry point, found by its class name. */
abstract class MediationAdapter {
    /** 1 until validated, 5 unusable. */
    var state = 1

    open fun validateBeforeInit() {
        state = 2
    }

    /** Null when the provider has no bidder; NotImplementedError when the network does not bid. */
    open fun initBidding(flag: Int, info: ProviderConfig, size: AdSize?): BiddingUnit? =
        throw NotImplementedError()

    abstract fun createAgent(type: AdType, info: ProviderConfig, size: AdSize?): MediationAgent
}
