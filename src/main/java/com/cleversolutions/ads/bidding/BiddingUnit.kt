/*
 * A bidder moves to status 1 while asking, then to 2 with a price or 3 without one. Each change
 * reaches its manager through the status setter. BiddingController reads cpm to pick the winner
 * and then gives that winner its agent.
 */
package com.cleversolutions.ads.bidding

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.ads.mediation.MediationUnitManager
import com.cleversolutions.ads.mediation.ProviderConfig
import com.cleversolutions.basement.CASHandler

/**
 * A network's bidder: cpm is its bid, 0 when none. The network answers bid() with onBid and,
 * once its bid won, creates the agent that loads.
 */
abstract class BiddingUnit(info: ProviderConfig) : MediationUnit(info) {
    var agent: MediationAgent? = null

    abstract fun bid()
    abstract fun createAgent(): MediationAgent

    internal fun requestBid() {
        // Clearing the old price first keeps last round's bid out of getPaidUnit while this round
        // is pending.
        resetBid()
        status = 1
        bid()
    }

    /**
     * Runs on the library thread. A price of 0 or less counts as no bid, so 0.0 gives status 3.
     */
    fun onBid(price: Double) = CASHandler.selft {
        cpm = price
        status = if (price > 0.0) 2 else 3
    }

    fun initAgent(agent: MediationAgent, controller: MediationUnitManager) {
        // Only the agent is bound: its status changes go to controller, not to this bidder's
        // manager.
        agent.setManager(controller)
    }

    fun resetBid() {
        cpm = 0.0
    }
}
