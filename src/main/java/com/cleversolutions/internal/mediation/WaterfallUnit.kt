/*
 * Holds a provider and its floor as cpm until BiddingManager.load swaps it for an agent.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.ads.mediation.ProviderConfig

/** A waterfall place not yet loaded: its provider and floor price. */
class WaterfallUnit(config: ProviderConfig, floor: Float) : MediationUnit(config) {
    init {
        cpm = floor.toDouble()
    }
}
