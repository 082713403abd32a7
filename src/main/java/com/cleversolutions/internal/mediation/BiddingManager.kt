/*
 * Runs one waterfall round for a controller. request resets the level and calls load, which turns
 * each unit of the current level into an agent and starts it. next then either opens the next
 * level or, once no unit is loading, ends the round with controller.resolveWinner. Agents report
 * through onUnitStatus, which forwards every status to the controller and runs next again, so
 * requesting and starting are shared by all these calls.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.ads.mediation.MediationUnitManager

/**
 * The waterfall. Each unit to load is swapped for the agent its network creates, priced at the
 * unit's floor. With maxLevel above 0 the units load level by level, the next level only when
 * the ones before found no fill.
 */
internal class BiddingManager(
    val adType: AdType,
    private val units: Array<MediationUnit>,
    private val maxLevel: Int,
    private val controller: AdRequestController
) : MediationUnitManager {
    private var requesting = false
    /**
     * Set while load runs, so status reports made from inside load do not re-enter next; next
     * checks the units itself after load returns.
     */
    private var starting = false
    private var level = 0

    fun getUnits(): Array<MediationUnit> = units

    fun isRequestDone(): Boolean = !requesting

    fun request(controller: AdRequestController) {
        requesting = true
        level = 0
        load()
        next()
    }

    private fun load() {
        starting = true
        for (i in units.indices) {
            val unit = units[i]
            // With maxLevel 0 every unit loads in the first pass, and next then ends the round at
            // once, since level 0 >= maxLevel.
            if (maxLevel > 0 && unit.networkInfo.lvl != level) continue
            if (controller.requestFloor > 0.0 && unit.cpm < controller.requestFloor) continue
            val agent = unit as? MediationAgent ?: try {
                AdapterRegistry[unit.network]?.createAgent(adType, unit.networkInfo, controller.getAdSize())
            } catch (e: Throwable) {
                Log.e("CAS", "${adType.name} [${unit.network}] $e")
                null
            }?.also {
                it.cpm = unit.cpm
                it.setManager(this)
                units[i] = it
            } ?: continue
            // Status 1 is loading and 2 is ready, as next and getReadyAgent read them; only agents
            // at 0 or 3 are started again.
            if (agent.status == 0 || agent.status == 3) agent.load()
        }
        starting = false
    }

    /** Starts the next level while none loads and none filled; resolves once none loads. */
    private fun next() {
        // A level whose units were all skipped starts no load, so the loop moves straight on: with
        // maxLevel 2 and nothing at level 1, level 2 loads in this same call.
        while (units.none { it.status == 1 }) {
            if (level >= maxLevel || getReadyAgent() != null) {
                requesting = false
                controller.resolveWinner()
                return
            }
            level++
            load()
        }
    }

    override fun onUnitStatus(unit: MediationUnit, status: Int) {
        controller.dispatchStatusChanged(unit, status)
        // A unit going to status 1 cannot end a round, so only other statuses re-check it.
        if (requesting && !starting && status != 1) next()
    }

    /** The first ready agent in waterfall order. */
    fun getReadyAgent(): MediationAgent? =
        units.firstOrNull { it is MediationAgent && it.status == 2 } as MediationAgent?

    /** The highest floor under the bid, else the bid. */
    fun getBidPrice(cpm: Double): Double = units.map { it.cpm }.filter { it >= 0.0 && it < cpm }.maxOrNull() ?: cpm

    /** Swaps the agent out for a fresh unit of its provider; an agent not held is ignored. */
    fun takeAgent(agent: MediationAgent) {
        val index = units.indexOf(agent)
        if (index < 0) return
        // cpm passes through Float, so a price of 0.1 comes back as 0.10000000149011612; the next
        // load turns this unit into a new agent.
        units[index] = WaterfallUnit(agent.networkInfo, agent.cpm.toFloat()).also { it.setManager(this) }
    }

    fun dispose() {
        requesting = false
        units.forEach { if (it is MediationAgent) it.safeDisposeAd() }
    }
}
