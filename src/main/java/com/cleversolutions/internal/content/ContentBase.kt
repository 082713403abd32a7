/*
 * Receives one show's events from an agent. onAdClosed and onShowFailed do nothing here and stay
 * open for subclasses. Revenue and other actions are only logged, and only in debuggable apps.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.InternalUtils
import com.cleversolutions.internal.mediation.AdRequestController
import com.cleversolutions.internal.mediation.AdapterRegistry

/** What an agent tells of its shown ad. */
internal open class ContentBase(val controller: AdRequestController, val callback: AdCallback?) {
    /** Set when the user completed the ad, such as a watched rewarded video. */
    var isCompleted = false

    open fun onAdClosed(agent: MediationAgent) {}

    open fun onShowFailed(agent: MediationAgent, error: String) {}

    fun onAdRevenuePaid(agent: MediationAgent, revenue: Double, accuracy: Int) {
        // For example, revenue 0.0123 with accuracy 1 logs "Paid 0.0123 accuracy 1".
        logAction("Paid " + InternalUtils.formatPrice(revenue) + " accuracy $accuracy", agent)
    }

    fun logAction(action: String, agent: MediationAgent) {
        if (AdapterRegistry.isDebug) Log.d("CAS", "${controller.getTypeName()} [${agent.network}] $action")
    }
}
