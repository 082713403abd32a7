/*
 * Drives one fullscreen ad display and its close or failure callbacks, with the single showing
 * content shared process-wide through the companion. tryShow records itself and the agent as
 * current before asking the agent to show. onAdClosed and onShowFailed act only for that current
 * content: they clear it, report to the callback, release the agent to the controller, and then
 * either reload or request another show. Actions held in pendingActions run once a display ends.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.ErrorReporter
import com.cleversolutions.ads.bidding.LogMessage
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.ShowTimer
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.BiddingManager
import com.cleversolutions.lastpagead.LastPageAdAgent
import java.util.HashSet

internal class FullscreenContent(controller: AdRequestController, callback: AdCallback?) : ContentBase(controller, callback) {

    companion object {
        private var currentContent: FullscreenContent? = null
        /**
         * Actions held here are run and dropped together by resumePendingActions; being a set,
         * equal entries are kept only once.
         */
        private val pendingActions = HashSet<Runnable>()

        val isShowing: Boolean
            get() = currentContent != null

        fun getCurrentContent(): FullscreenContent? = currentContent

        fun getUnit(content: FullscreenContent): MediationAgent? = content.agent

        fun resumePendingActions() {
            if (pendingActions.isNotEmpty()) {
                pendingActions.forEach { runnable ->
                    try {
                        runnable.run()
                    } catch (e: Throwable) {
                        ErrorReporter.report(e, LogMessage.begin("Resume action after ad closes", ": "), "CAS", e)
                    }
                }
                pendingActions.clear()
            }
        }
    }

    private var agent: MediationAgent? = null

    override fun onAdClosed(agent: MediationAgent) {
        // Ignores callbacks from a content that is no longer the one being shown, such as a late
        // or repeated close.
        if (this !== currentContent) return

        currentContent = null
        this@FullscreenContent.agent = null
        agent.contentListener = null

        // CPM is revenue per thousand impressions, so a cpm of 2.5 reports 0.0025 for this single
        // impression.
        onAdRevenuePaid(agent, agent.cpm / 1000.0, agent.priceAccuracy)

        if (controller.adType == AdType.Interstitial) {
            AdapterRegistry.interstitialShowTime.set(System.currentTimeMillis())
            ContentEventReporter(callback).dispatch(1, Unit)
        } else {
            // Sets the earliest time the next non-interstitial content may show to 30 seconds from
            // now; a close at 100000 ms gives 130000.
            ShowTimer.nextRewardContentTime = System.currentTimeMillis() + 30_000
            if (isCompleted) {
                agent.log("Completed")
                ContentEventReporter(callback).dispatch(1, Unit)
            }
        }

        super.onAdClosed(agent)
        agent.log("Closed")
        logAction("Closed", agent)

        ContentEventReporter(callback).dispatch(2, Unit)
        agent.safeDisposeAd()

        val fromWaterfall = agent.manager is BiddingManager
        // Agents of the waterfall (BiddingManager) are released with code 2, bidders' agents with
        // code 1.
        controller.releaseAgent(agent, if (fromWaterfall) 2 else 1)

        // Resume actions
        resumePendingActions()

        // Both branches clear the pending state, but only loading modes other than 5 start a new
        // request right away.
        if (CAS.settings.loadingMode == 5) {
            controller.clearPendingState()
        } else {
            controller.clearPendingState()
            controller.retryRequest()
        }
    }

    fun tryShow(agent: MediationAgent) {
        // This must happen before the agent shows, because the close and failure callbacks compare
        // themselves against currentContent.
        currentContent = this
        this@FullscreenContent.agent = agent

        logAction("TryShow", agent)

        agent.tryShowFullscreenAd(this)
    }

    fun reportShowCode(code: Int) {
        ContentEventReporter(callback).dispatch(3, AdErrors.getMessage(code))
    }

    override fun onShowFailed(agent: MediationAgent, error: String) {
        if (this !== currentContent) return

        currentContent = null
        this@FullscreenContent.agent = null
        agent.contentListener = null

        agent.warning("Show failed: $error")

        // This agent stops here with show code 0 and resumed actions, and is not released or
        // disposed.
        if (agent is LastPageAdAgent) {
            reportShowCode(0)
            resumePendingActions()
            return
        }

        super.onShowFailed(agent, error)

        if (error.isNotEmpty()) {
            logAction("Fail:$error", agent)
        }

        agent.error = error
        agent.onRequestFailed(-1, 3)
        agent.safeDisposeAd()

        val fromWaterfall = agent.manager is BiddingManager
        controller.releaseAgent(agent, if (fromWaterfall) 2 else 1)

        // Once the failed agent has been released, this requests another show through the
        // controller with the same callback.
        controller.show(null, callback, false)
    }
}
