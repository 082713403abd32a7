/*
 * Runs one bidding round per ad type. request asks every bidder, and onUnitStatus watches their
 * answers; once none is still at 1, the round ends and the AdRequestController resolves the
 * winner. notifyWin starts the winner's agent with this object as its manager, so the load result
 * comes back through onUnitStatus too.
 */
package com.cleversolutions.internal.bidding

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.ads.mediation.MediationUnitManager
import com.cleversolutions.internal.InternalUtils
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.AdapterRegistry

/** Asks every bidder for a bid; the winner's agent loads once notifyWin tells it the price. */
internal class BiddingController(
    val adType: AdType,
    private val units: Array<BiddingUnit>,
    private val controller: AdRequestController
) : MediationUnitManager {
    private var requesting = false
    private var winner: BiddingUnit? = null

    fun getUnits(): Array<BiddingUnit> = units

    fun isRequestDone(): Boolean = !requesting

    fun request(controller: AdRequestController) {
        // With no bidders, requesting never becomes true, so isRequestDone stays true and no
        // winner is resolved.
        if (units.isEmpty()) return
        requesting = true
        units.forEach { it.requestBid() }
    }

    override fun onUnitStatus(unit: MediationUnit, status: Int) {
        controller.dispatchStatusChanged(unit, status)
        // Loading reports are only forwarded.
        if (status == 1) return
        if (requesting && unit is BiddingUnit) {
            // Each bid goes to applyRequestFloor as it arrives. Example: bids of 0.5, none (status
            // 3) and 1.2. After the third answer no bidder is at 1, so resolveWinner runs and
            // getPaidUnit returns the 1.2 bidder.
            if (status == 2) controller.applyRequestFloor(unit.cpm)
            if (units.none { it.status == 1 }) {
                requesting = false
                controller.resolveWinner()
            }
        } else if (unit is MediationAgent && unit === winner?.agent) {
            // Any status other than ready, including 0 from disposal, counts as a failed load with
            // the agent's loadCode.
            winner = null
            if (status == 2) controller.cancelRequest()
            else controller.onLoadFailed(unit.loadCode)
        }
    }

    /** The highest bid above 0. */
    fun getPaidUnit(): BiddingUnit? = units.filter { it.cpm > 0.0 }.maxByOrNull { it.cpm }

    /** A bidder whose agent is ready. */
    fun getReadyUnit(): BiddingUnit? = units.firstOrNull { it.agent?.status == 2 }

    fun notifyWin(unit: BiddingUnit, price: Double) {
        // winner and unit.agent are set before load runs, because a synchronous failure inside
        // load is matched against winner?.agent.
        winner = unit
        val agent = unit.createAgent()
        unit.initAgent(agent, this)
        unit.agent = agent
        agent.cpm = price
        agent.load()
    }

    fun notifyLoss(cpm: Double, network: String) {
        if (AdapterRegistry.isDebug)
            Log.d("CAS", "${adType.name} [] Bidding lost to $network at " + InternalUtils.formatPrice(cpm))
    }

    fun dispose() {
        requesting = false
        // winner is cleared before disposal so the agents' status 0 is not taken as a failed load.
        winner = null
        units.forEach { it.agent?.safeDisposeAd() }
    }
}
