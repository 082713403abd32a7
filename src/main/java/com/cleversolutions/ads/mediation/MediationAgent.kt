/*
 * Status goes to 1 when load starts, then to 2 or to the failure status the network reports, and
 * to 0 after disposal. Every change reaches the manager set through setManager. Network callbacks
 * may arrive on any thread, so each one moves onto the library thread through CASHandler.selft
 * before state changes. Showing runs on the main thread. Show events go to the ContentBase stored
 * by tryShowFullscreenAd.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.util.Log
import android.view.View
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ApplicationState
import com.cleversolutions.internal.content.ContentBase
import com.cleversolutions.internal.mediation.AdapterRegistry

/**
 * Base of every network's agent. The network overrides requestAd, showAd and disposeAd and
 * answers with onRequestSuccess or onRequestFailed, then onAdClosed, onAdFailedToShow and
 * onAdCompleted.
 */
abstract class MediationAgent(info: ProviderConfig) : MediationUnit(info) {
    var priceAccuracy = 0
    /**
     * Stays -1 until a failed request stores its code.
     */
    var loadCode = -1
    var error: String? = null
    internal var contentListener: ContentBase? = null

    /** A banner agent gives its View. */
    open val view: View?
        get() = null

    protected abstract fun requestAd()
    protected abstract fun showAd(activity: Activity)
    protected open fun disposeAd() {}

    fun log(msg: String) {
        // Debug logs appear only in debuggable apps; warnings always appear.
        if (AdapterRegistry.isDebug) Log.d("CAS", "[$network] $msg")
    }

    fun warning(msg: String) {
        Log.w("CAS", "[$network] $msg")
    }

    internal fun load() {
        status = 1
        try {
            requestAd()
        } catch (e: Throwable) {
            error = e.toString()
            onRequestFailed(0, 3)
        }
    }

    fun onRequestSuccess() = CASHandler.selft { status = 2 }

    fun onRequestFailed(loadCode: Int, status: Int) = CASHandler.selft {
        this.loadCode = loadCode
        this.status = status
    }

    fun safeDisposeAd() {
        try {
            disposeAd()
        } catch (e: Throwable) {
            warning("Dispose failed: $e")
        }
        // Status becomes 0 even when disposeAd threw, so the owner always hears that the agent is
        // idle.
        status = 0
    }

    internal fun tryShowFullscreenAd(content: ContentBase) {
        // Set before posting, so callbacks fired during showAd already find the listener.
        contentListener = content
        CASHandler.main {
            try {
                // Uses the controller's context when it is an Activity, else the resumed Activity.
                // With neither, the show fails with the "No Activity" text.
                val activity = content.controller.getContext() as? Activity
                    ?: ApplicationState.application.activityOrNull
                    ?: throw IllegalStateException("No Activity")
                showAd(activity)
            } catch (e: Throwable) {
                onAdFailedToShow(e.toString())
            }
        }
    }

    /**
     * Before any show, contentListener is null and these show callbacks do nothing.
     */
    fun onAdClosed() = CASHandler.selft { contentListener?.onAdClosed(this) }

    fun onAdFailedToShow(error: String) = CASHandler.selft { contentListener?.onShowFailed(this, error) }

    fun onAdCompleted() = CASHandler.selft { contentListener?.isCompleted = true }
}
