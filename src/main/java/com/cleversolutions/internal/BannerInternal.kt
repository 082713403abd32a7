/*
 * Holds one agent at a time. loadNextAd hands this view and its listener to the manager's
 * requestBanner.
 */
package com.cleversolutions.internal

import android.content.Context
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.content.ContentCallback
import com.cleversolutions.internal.mediation.MediationManagerImpl

/** The banner view: asks its manager for an ad and shows the won agent's View. */
internal class BannerInternal(
    context: Context,
    val size: AdSize,
    private val manager: MediationManagerImpl
) : FrameLayout(context) {
    var listener: ContentCallback? = null
    private var agent: MediationAgent? = null

    fun loadNextAd() {
        manager.requestBanner(this, listener)
    }

    /** On the main thread: the agent's View takes the place of the one before. */
    fun show(agent: MediationAgent) {
        val old = this.agent
        this.agent = agent
        removeAllViews()
        agent.view?.let { addView(it) }
        // The old agent is disposed only after its View has left the layout. An agent with no View
        // leaves the banner empty.
        old?.safeDisposeAd()
    }
}
