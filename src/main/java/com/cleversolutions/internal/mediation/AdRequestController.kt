/*
 * Loads and shows one ad type by running a bidding controller and a waterfall controller side by
 * side, both built in init from the remote provider config. requestAd starts both controllers.
 * resolveWinner does nothing until both report their request done; it then settles the price
 * between the paid bidder and the best waterfall agent and fires loaded or failed events through
 * the manager's onAdLoadEvent listener list. loadState makes those events fire once per outcome,
 * and failures schedule retries with a growing delay unless loadingMode is 5. show picks an agent
 * through takeBestAgent, and a rewarded controller can fall back to the interstitial controller or
 * to the manager's last page ad.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.ApplicationState
import com.cleversolutions.internal.InternalUtils
import com.cleversolutions.internal.ShowFailureReporter
import com.cleversolutions.internal.WeakReferenceDelegate
import com.cleversolutions.internal.bidding.BiddingController
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.lastpagead.LastPageAdAgent
import java.lang.ref.WeakReference

/**
 * Each entry of providerIndexes is an index into remoteData.providers, and the same index also
 * picks that provider's floor from floors.
 */
internal open class AdRequestController(
    val adType: AdType,
    remoteData: AdsInternalConfig,
    providerIndexes: IntArray,
    floors: FloatArray,
    adSize: AdSize?
) {

    /**
     * While this is null, requestAd, onLoadFailed and show report nothing useful, and canLoad
     * returns false; takeOver sets it to null on the controller being replaced.
     */
    private var manager: MediationManagerImpl? = null

    /**
     * The context is held weakly, so a stored Activity can still be collected after it is
     * destroyed.
     */
    private var weakContext by WeakReferenceDelegate<Context>(null)

    private val biddingController: BiddingController
    private val waterfallController: BiddingManager
    /**
     * notifyLoaded ignores states 1 and 3, and onLoadFailed notifies listeners only from state 0,
     * so a failure already reported in state 2 stays silent until something resets the state to 0.
     */
    private var loadState = 0 // 0 - not ready, 1 - ready, 2 - failed, 3 - failed full, 4 - pending
    /**
     * Renames the generated setter so it does not clash on the JVM with the public
     * setEventsHandler function.
     */
    @set:JvmName("setWeakEventsHandler")
    private var eventsHandler by WeakReferenceDelegate<MediationInternalEvents.Handler>(null)

    private var retryJob: CASJob? = null
    /**
     * Grows by one on each failure that schedules a retry, and is reset only by cancelRequest.
     */
    private var retryCount = 0
    /**
     * Highest floor passed to applyRequestFloor in the current round; requestAd and resolveWinner
     * reset it to 0.
     */
    var requestFloor = 0.0
        private set

    init {
        val providers = remoteData.providers
        // Used only as a log tag, for example the type name alone for fullscreen ads or the type
        // name followed by the size for banners.
        val prefix = if (adSize == null) adType.name else adType.name + adSize
        val bidders = ArrayList<BiddingUnit>()
        // When the config is not actual, both lists stay empty and the controller becomes a plug
        // that cannot load anything.
        if (remoteData.actual)
            for (idx in providerIndexes) {
                if (idx > providers.lastIndex) continue
                val config = providers[idx] ?: continue
                // A network gets at most one bidder, and hasBiddingNetwork also matches adapter
                // names to their bidding names.
                if (hasBiddingNetwork(bidders, config.net)) continue
                val adapter = AdapterRegistry[config.net]
                if (adapter == null || adapter.state == 5) continue
                try {
                    adapter.initBidding(adType.toFlag(), config, adSize)?.let { bidders.add(it) }
                } catch (ex: NotImplementedError) {
                    if (AdapterRegistry.isDebug)
                        Log.d("CAS", "$prefix [${config.net}] Bidding not implemented")
                } catch (throwable: Throwable) {
                    Log.e("CAS", "$prefix [${config.net}] $throwable")
                }
            }

        var maxLevel = 0
        val providersList = ArrayList<MediationUnit>()
        if (remoteData.actual)
            // The try wraps each iteration, so one broken provider is logged and skipped without
            // ending the loop.
            for (idx in providerIndexes) try {
                if (idx > providers.lastIndex) continue
                val config = providers[idx] ?: continue
                // A network that already has a bidder is left out of the waterfall, so it competes
                // through one path only.
                if (hasBiddingNetwork(bidders, config.net)) continue
                val adapter = AdapterRegistry[config.net] ?: continue
                // validateBeforeInit can change the adapter state, so the state 5 check must come
                // after it.
                if (adapter.state == 1) adapter.validateBeforeInit()
                if (adapter.state == 5) continue
                if (maxLevel < config.lvl) maxLevel = config.lvl
                // The floor is looked up by provider index, not by loop position; for example,
                // index 3 with two floors gives -1f.
                val floor = if (idx < 0 || idx > floors.lastIndex) -1f else floors[idx]
                providersList.add(WaterfallUnit(config, floor))
            } catch (throwable: Throwable) {
                Log.e("CAS", "$prefix: $throwable", throwable)
            }

        // Deactivated on AdType.Rewarded and short list of providers
        if (adType == AdType.Rewarded || providersList.size < 6) maxLevel = 0

        // Sizes shorter than 50 get an empty bidder array; for example, height 32 has no bidding
        // while height 50 keeps it.
        biddingController = if (adSize != null && adSize.height < 50) {
            BiddingController(adType, arrayOf(), this)
        } else {
            val unique = bidders.toMutableList()
            // Keep only the first bidding unit of each network
            unique.removeAll { unit ->
                val duplicate = bidders.indexOfFirst { it.network == unit.network } != bidders.indexOf(unit)
                if (duplicate && AdapterRegistry.isDebug)
                    Log.d("CAS", "$prefix [${unit.network}] Bidding duplicate skipped")
                duplicate
            }
            BiddingController(adType, unique.toTypedArray(), this)
        }
        waterfallController =
            BiddingManager(adType, providersList.toTypedArray(), maxLevel, this)
        // Each unit gets a back-reference to the controller that owns it.
        biddingController.getUnits().forEach { it.setManager(biddingController) }
        waterfallController.getUnits().forEach { it.setManager(waterfallController) }

        // Finish of init controllers
        if (AdapterRegistry.isDebug)
            Log.d("CAS", prefix +
                when {
                    // Nothing was created for either path, so the log marks this controller as a
                    // plug.
                    bidders.size == 0 && providersList.size == 0 -> " Prepare plug"
                    else -> " Init Bidding[" + biddingController.getUnits().size +
                            "] and Waterfall[" + providersList.size + "] networks"
                }
            )
    }

    /**
     * True while less than the interval has passed since the last interstitial show; for example,
     * with a 30 second interval, a show 20000 ms ago keeps it active.
     */
    private val isInterstitialIntervalActive: Boolean
        get() {
            if (adType != AdType.Interstitial) return false
            val interstitialInterval = CAS.settings.interstitialInterval
            return interstitialInterval > 0
                    && AdapterRegistry.interstitialShowTime.get() + interstitialInterval * 1000L >
                    System.currentTimeMillis()
        }

    fun setManager(manager: MediationManagerImpl?) {
        this.manager = manager
    }

    fun getManager(): MediationManagerImpl? {
        return manager
    }

    open fun getTypeName(): String {
        return adType.name
    }

    /**
     * Reports whether an ad could be shown now: the last page ad, a ready waterfall agent or a
     * ready bidder gives true. requestFirst also applies the interstitial interval.
     */
    fun canLoad(requestFirst: Boolean): Boolean {
        val currentManager = manager
        if (currentManager == null || !currentManager.isEnabled(adType)) return false
        if (loadState == 3 && CAS.settings.loadingMode == 5) return false
        if (requestFirst && isInterstitialIntervalActive) return false
        // If Last Page Ad available or has working request
        if (currentManager.lastPageAdContent != null || waterfallController.getReadyAgent() != null
            || biddingController.getReadyUnit() != null
        ) return true
        // A rewarded controller can rely on the interstitial controller; passing false there skips
        // the interval check for it.
        return adType == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower &&
                currentManager.findManager(AdType.Interstitial, null)?.canLoad(false) ?: false
    }

    fun requestAd() {
        // Any pending automatic retry is cancelled first, so a manual request and a retry never
        // run together.
        retryJob?.cancel()
        retryJob = null
        val currentManager = manager ?: return
        if (!currentManager.isEnabled(adType)) {
            Log.println(
                Log.WARN, "CAS",
                "${getTypeName()} [] Request was rejected due to a disabled manager."
            )
            // Only the first rejection notifies listeners, because state 2 keeps later calls
            // silent.
            if (loadState != 2) {
                loadState = 2
                val error = AdErrors.getMessage(1002)
                var node = currentManager.onAdLoadEvent.root
                // next is read before each callback, so the walk over the listeners still works if
                // a callback changes the list.
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, error)
                    } catch (e: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", e)
                    }
                    node = next
                }
            }
            return
        }
        // When there are no units, demo mode fails at once. Otherwise the request waits in state
        // 4, and a second call while waiting resets the state to 0 so that onLoadFailed reports
        // error 3, then sets it back to 4.
        if (waterfallController.getUnits().isEmpty() && biddingController.getUnits().isEmpty()) {
            if (currentManager.isDemoAdMode) {
                onLoadFailed(3)
            } else {
                // Waiting result
                if (loadState == 4) { // Notify the error to the second call
                    loadState = 0
                    onLoadFailed(3)
                } else if (AdapterRegistry.isDebug) Log.println(
                    Log.DEBUG, "CAS",
                    "${getTypeName()} [] The request is pending until the initialization is complete."
                )
                loadState = 4
            }
            return
        }
        // The floor is cleared before both controllers start, so a floor from the previous round
        // does not carry into the new one.
        requestFloor = 0.0
        // Start both of controllers
        biddingController.request(this)
        waterfallController.request(this)
    }

    /**
     * Leaves state 4 alone so the pending request is kept; any other state goes back to 0, so the
     * next outcome notifies listeners again.
     */
    fun clearPendingState() {
        if (loadState == 4) return
        loadState = 0
    }

    /**
     * Automatic retries are disabled when loadingMode is 5.
     */
    open fun retryRequest() {
        if (CAS.settings.loadingMode != 5)
            requestAd()
    }

    /**
     * Sets state 3 and reports error 1001 on every call. State 3 then makes notifyLoaded a no-op,
     * and when loadingMode is 5 it also makes canLoad false.
     */
    fun failLoad() {
        loadState = 3
        val error = AdErrors.getMessage(1001)
        val event = manager?.onAdLoadEvent
        if (event != null) {
            var node = event.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, error)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", e)
                }
                node = next
            }
        }
    }

    fun resolveWinner() {
        // Safe to call after each controller finishes, because it returns until both bidding and
        // waterfall are done.
        if (!biddingController.isRequestDone()) {
            if (AdapterRegistry.isDebug)
                Log.println(Log.DEBUG, "CAS", "${getTypeName()} [] Wait of Bidding request")
            return
        }
        if (!waterfallController.isRequestDone()) {
            if (AdapterRegistry.isDebug)
                Log.println(Log.DEBUG, "CAS", "${getTypeName()} [] Wait of Waterfall request")
            return
        }
        requestFloor = 0.0
        val bidderPaid = biddingController.getPaidUnit()
        val topProvider = waterfallController.getReadyAgent()
        if (bidderPaid != null) {
            val cpmBidding = bidderPaid.cpm
            // Selling the Waterfall request in case of paid transaction over Bidding
            if (topProvider == null) {
                if (AdapterRegistry.isDebug)
                    Log.println(
                        Log.DEBUG, "CAS",
                        "${getTypeName()} [] Bidding wins with price " + InternalUtils.formatPrice(cpmBidding)
                    )
                // With no waterfall agent to compete, the bidder's price comes from the waterfall
                // controller's getBidPrice.
                biddingController.notifyWin(bidderPaid, waterfallController.getBidPrice(cpmBidding))
                return
            }

            val cpmWaterfall = topProvider.cpm
            // Checking of paid transaction over Bidding more than
            if (cpmBidding > 0.0 && cpmWaterfall < cpmBidding) {
                if (AdapterRegistry.isDebug)
                    Log.println(
                        Log.DEBUG, "CAS",
                        "${getTypeName()} [] Bidding wins with price " + InternalUtils.formatPrice(cpmBidding) +
                                ", Waterfall " + InternalUtils.formatPrice(cpmWaterfall)
                    )
                biddingController.notifyWin(
                    bidderPaid,
                    cpmWaterfall + 0.1 * (cpmBidding - cpmWaterfall)
                )
                return
            }
        }
        if (topProvider != null) {
            val cpmWaterfall = topProvider.cpm
            if (AdapterRegistry.isDebug)
                Log.println(
                    Log.DEBUG, "CAS",
                    "${getTypeName()} [] " + if (bidderPaid != null)
                        "Waterfall wins with price " + InternalUtils.formatPrice(cpmWaterfall) +
                                ", Bidding " + InternalUtils.formatPrice(bidderPaid.cpm)
                    else "Waterfall wins with price " + InternalUtils.formatPrice(cpmWaterfall)
                )
            // The losing bidder learns the winning price and network, then cancelRequest ends the
            // retries and reports the ad as loaded.
            biddingController.notifyLoss(cpmWaterfall, topProvider.network)
            cancelRequest()
        } else {
            // All requests failed
            if (AdapterRegistry.isDebug)
                Log.println(
                    Log.DEBUG, "CAS",
                    "${getTypeName()} [] Bidding and Waterfall No Fill"
                )
            // Reports the highest loadCode among the waterfall agents; for example, codes 2 and 6
            // give 6. -1 means no agent reported one, so the default code 3 is used.
            var code = -1
            for (unit in waterfallController.getUnits()) {
                if (unit !is MediationAgent) continue
                if (code < unit.loadCode) code = unit.loadCode
            }
            if (code < 0) onLoadFailed(3) else onLoadFailed(code)
        }
    }

    /**
     * Ends the retry cycle, so the delay after the next failure starts again from a single step.
     */
    open fun cancelRequest() {
        retryJob?.cancel()
        retryJob = null
        retryCount = 0
        notifyLoaded()
    }

    open fun onLoadFailed(code: Int) {
        val currentManager = manager ?: return
        // When a last page ad exists, the failure is reported as loaded, because that ad can still
        // be shown.
        if (currentManager.lastPageAdContent == null) {
            if (loadState == 0) {
                loadState = 2
                val error = AdErrors.getMessage(code)
                var node = currentManager.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, error)
                    } catch (e: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", e)
                    }
                    node = next
                }
            }
        } else notifyLoaded()
        // A retry is scheduled only when there are units to load, and the previous job is
        // cancelled so at most one retry waits.
        if (CAS.settings.loadingMode != 5 &&
            (waterfallController.getUnits().isNotEmpty() || biddingController.getUnits().isNotEmpty())
        ) {
            retryJob?.cancel()
            retryCount++
            val delay = InternalUtils.getTimeoutMillis() / 10L * retryCount
            if (AdapterRegistry.isDebug)
                Log.println(Log.DEBUG, "CAS", "${getTypeName()} [] Wait of automatic request after $delay millis")
            // The retry holds the controller weakly, so a discarded controller is not kept alive,
            // and the retry does nothing if it has been collected.
            val weakRef = WeakReference(this)
            retryJob = CASHandler.post(delay) {
                weakRef.get()?.let {
                    if (AdapterRegistry.isDebug)
                        Log.println(Log.DEBUG, "CAS", "${it.getTypeName()} [] Automatic request retry ${it.retryCount}")
                    it.retryRequest()
                }
            }
        }
    }

    private fun notifyLoaded() {
        // State 1 prevents duplicate loaded events, and state 3 blocks them after a full failure.
        if (loadState == 1 || loadState == 3) return
        loadState = 1
        val event = manager?.onAdLoadEvent ?: return
        var node = event.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdLoaded(adType)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
            node = next
        }
    }

    fun takeBestAgent(force: Boolean): MediationAgent? {
        val waterfallAgent = waterfallController.getReadyAgent()
        val bidder = biddingController.getReadyUnit()

        // Selling the provider request in case of paid winning transaction
        if (bidder != null && (waterfallAgent?.cpm ?: -1.0) < bidder.cpm) {
            val biddingAgent = bidder.agent
            if (biddingAgent != null) {
                // The agent is detached from the bidder (initialised, bid reset, reference
                // cleared), so it cannot be handed out twice.
                bidder.initAgent(biddingAgent, biddingController)
                bidder.resetBid()
                bidder.agent = null
                return biddingAgent
            }
        }
        if (waterfallAgent != null) {
            // With force set, the agent is taken out of the waterfall; show passes false and
            // leaves it in place.
            if (force)
                waterfallController.takeAgent(waterfallAgent)
            return waterfallAgent
        }
        return null // fail to return something
    }

    fun show(activity: Activity?, callback: AdCallback?, autoreload: Boolean) {
        // A given Activity is also stored weakly for later calls; without one, the stored context
        // or the current application activity is used.
        val target = if (activity != null) {
            weakContext = activity
            activity
        } else {
            getContext() as? Activity ?: ApplicationState.application.activityOrNull
        }
        val content = FullscreenContent(this, callback)
        if (target == null) {
            Log.e("CAS", getTypeName() + "Activity to present ads are lost.")
            content.reportShowCode(0)
            return
        }
        val currentManager = manager
        if (currentManager == null || !currentManager.isEnabled(adType)) {
            content.reportShowCode(1002)
            return
        }
        // The order of these checks decides which code is reported when several conditions fail at
        // once.
        if (autoreload && isInterstitialIntervalActive) {
            content.reportShowCode(2001)
            return
        }
        if (FullscreenContent.isShowing) {
            content.reportShowCode(2002)
            // Reports the network of the ad currently on screen.
            val network = FullscreenContent.getCurrentContent()?.let { FullscreenContent.getUnit(it) }?.network
            ShowFailureReporter.report(adType.name, "Displayed:$network")
            return
        }
        if (ApplicationState.isPaused) {
            content.reportShowCode(2003)
            ShowFailureReporter.report(adType.name, "AppPaused")
            return
        }
        val winningAgent = takeBestAgent(false)
        if (winningAgent != null) content.tryShow(winningAgent)
        else {
            // A rewarded request with nothing ready can be shown as an interstitial; autoreload
            // false skips the interval check in that call.
            if (adType == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
                && currentManager.isEnabled(AdType.Interstitial)
            ) {
                val interstitialController = currentManager.findManager(AdType.Interstitial, null)
                if (interstitialController != null) {
                    if (AdapterRegistry.isDebug)
                        Log.println(
                            Log.DEBUG, "CAS",
                            "${getTypeName()} [] Ad not ready. But impression redirected to Interstitial Ad"
                        )
                    interstitialController.show(getContext() as? Activity, callback, false)
                    return
                }
            }
            val lastPage = currentManager.lastPageAdContent
            if (lastPage != null) {
                // The last page ad is wrapped in an agent bound to the waterfall controller and
                // shown like any other agent.
                val agent = LastPageAdAgent(lastPage, waterfallController)
                content.tryShow(agent)
                return
            }
            if (AdapterRegistry.isDebug)
                Log.println(
                    Log.DEBUG, "CAS",
                    "${getTypeName()} [] Show Failed. Ad are not ready to show."
                )
            FullscreenContent.resumePendingActions()
            // Code 2 separates a missing network connection from a plain no fill, code 1001.
            if (CASHandler.isNetworkConnected()) {
                ShowFailureReporter.report(adType.name, "NoFill")
                content.reportShowCode(1001)
            } else {
                ShowFailureReporter.report(adType.name, "NoNet")
                content.reportShowCode(2)
            }
        }
    }

    /**
     * A shown agent is spent. Code 2: the waterfall swaps it for a fresh unit of its provider.
     * Code 1: a bidder's agent, already detached by takeBestAgent.
     */
    fun releaseAgent(agent: MediationAgent, code: Int) {
        if (code == 2) waterfallController.takeAgent(agent)
    }

    open fun getAdSize(): AdSize? = null

    fun getContext(): Context? {
        return weakContext
    }

    fun setContext(context: Context?) {
        weakContext = context
    }

    /**
     * The weakly held handler hears about the status change first, then each listener of the
     * manager's onStatusChanged.
     */
    fun dispatchStatusChanged(unit: MediationUnit, status: Int) {
        eventsHandler?.onEvent(unit, status)
        val event = manager?.onStatusChanged
        if (event != null) {
            var node = event.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdStatusChanged(unit)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", e)
                }
                node = next
            }
        }
    }

    fun setEventsHandler(handler: MediationInternalEvents.Handler?) {
        eventsHandler = handler
    }

    fun getBiddingController(): BiddingController {
        return biddingController
    }

    fun getWaterfallController(): BiddingManager {
        return waterfallController
    }

    fun applyRequestFloor(floor: Double) {
        // Only raises the floor, so a lower value is ignored; for example, 0.5 followed by 0.3
        // stays 0.5.
        if (requestFloor < floor) {
            requestFloor = floor
            if (AdapterRegistry.isDebug)
                Log.println(Log.DEBUG, "CAS",
                    "${getTypeName()} [] Apply request floor " + InternalUtils.formatPrice(floor))
        }
    }

    /**
     * The replaced controller is disposed and detached from its manager, so its late callbacks do
     * nothing. This controller then requests if the old one was waiting in state 4 or if loading
     * is automatic.
     */
    open fun takeOver(controller: AdRequestController) {
        controller.biddingController.dispose()
        controller.waterfallController.dispose()
        controller.retryJob?.cancel()
        controller.retryJob = null
        controller.manager = null
        if (controller.loadState == 4 || CAS.settings.loadingMode != 5) requestAd()
    }

    private fun hasBiddingNetwork(list: ArrayList<BiddingUnit>, network: String): Boolean {
        // Map adapter names to their bidding network names
        val checkNet = when (network) {
            "AppLovin" -> "MAX"
            "Fyber" -> "FairBid"
            else -> network
        }
        for (unit in list) {
            if (unit.network == checkNet) return true
        }
        return false
    }
}
