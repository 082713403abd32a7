/*
 * Coordinates ad mediation for one manager ID. It owns one request controller for interstitial
 * ads, one for rewarded ads and one banner controller per ad size, and routes most public calls to
 * them as task-coded ManagerTask runnables handed to CASHandler. Construction builds placeholder
 * controllers with no units, registers the manager and posts the init task. initialize sets up
 * context, privacy, consent and adapters, then picks a demo, cached or remotely loaded
 * configuration. completeInit rebuilds every controller from that configuration, lets each take
 * over its predecessor's state, marks the manager initialized and notifies init listeners.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.AppReturnAdsHandler
import com.cleversolutions.internal.BannerInternal
import com.cleversolutions.internal.ConfigCache
import com.cleversolutions.internal.DemoData
import com.cleversolutions.internal.InternalSettings
import com.cleversolutions.internal.ManagerBuilder
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.PrivacySettings
import com.cleversolutions.internal.SdkManagers
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.ConfigLoader
import com.cleversolutions.internal.bidding.DeviceInfo
import com.cleversolutions.internal.consent.ConsentFlow
import com.cleversolutions.internal.content.ContentCallback
import com.cleversolutions.internal.content.FullscreenContent
import com.google.gson.Gson
import java.lang.ref.WeakReference

internal class MediationManagerImpl(
    builder: ManagerBuilder
) : MediationManager, MediationInternalEvents {

    override val managerID: String
    /**
     * Listeners waiting for initialization; the notifyListeners task empties this after one
     * successful round, while notifyNoConnection leaves it intact so the same listeners are told
     * again later.
     */
    val initListeners: CASEvent<InitializationListener> = CASEvent()
    /**
     * Starts as an empty configuration and is replaced in initialize, and by updateConfig when it
     * receives loaded settings; controllers built before completeInit hold the earlier instance.
     */
    var config: AdsInternalConfig = AdsInternalConfig()
        private set
    private val adLoadEvent: CASEvent<AdLoadCallback> = CASEvent()
    private val statusEvent: CASEvent<AdStatusListener> = CASEvent()
    private var initialized: Boolean = false
    private var lastPageAd: LastPageAdContent? = null
    /**
     * Bitmask of enabled ad types, matched in applyEnabled as 1 for banner, 2 for interstitial and
     * 4 for rewarded; e.g. 0b111 enables all three.
     */
    private var enabledFlags: Int = builder.enabledFlags

    private var interstitialManager: AdRequestController
    private var rewardedManager: AdRequestController
    /**
     * Keyed by the banner's AdSize, which may be null; each distinct size gets its own controller,
     * and the LinkedHashMap keeps insertion order when completeInit rebuilds it.
     */
    private var bannerAds = LinkedHashMap<AdSize?, BannerRequestController>()


    /**
     * Empty unit and floor arrays give the fullscreen controllers a valid, unit-less state until
     * completeInit replaces them with configured ones.
     */
    init {
        val noUnits = IntArray(0)
        val noFloors = FloatArray(0)
        managerID = builder.managerId
        interstitialManager = AdRequestController(AdType.Interstitial, config, noUnits, noFloors, null)
        rewardedManager = AdRequestController(AdType.Rewarded, config, noUnits, noFloors, null)
        builder.listener?.let { initListeners.add(it) }
        interstitialManager.setManager(this)
        rewardedManager.setManager(this)

        // The registry holds only a WeakReference, so this entry by itself does not keep the
        // manager alive.
        ServiceLocator.managers[managerID] = WeakReference(this)
        ServiceLocator.register(this)
        // Initialization is posted rather than run inline, so the constructor returns before any
        // context, adapter or config work starts.
        CASHandler.post(ManagerTask(init, builder))
    }

    // Runs a manager action selected by its task code
    inner class ManagerTask(
        private val action: Int,
        private val target: Any? = null,
        private val extra: Any? = null
    ) : Runnable {
        /**
         * Each branch casts target and extra to the types its posting method supplied; a task code
         * paired with the wrong argument types throws ClassCastException on the hard casts.
         */
        override fun run() {
            when (action) {
                init -> initialize(target as ManagerBuilder)
                loadInterstitial -> {
                    // Pending state is cleared before the new request so a user-triggered load
                    // starts fresh instead of being suppressed by earlier state.
                    interstitialManager.clearPendingState()
                    interstitialManager.requestAd()
                }
                loadRewarded -> {
                    rewardedManager.clearPendingState()
                    rewardedManager.requestAd()
                }
                showInterstitial -> {
                    // The third argument is true for interstitial and false for rewarded, the same
                    // split used by the ready checks.
                    interstitialManager.show(target as? Activity, extra as? AdCallback, true)
                }
                showRewarded -> {
                    rewardedManager.show(target as? Activity, extra as? AdCallback, false)
                }
                enableAdType -> {
                    applyEnabled(target as AdType, extra as Boolean)
                }
                // Only resizes an existing controller for the old size; the map key is left
                // unchanged, and an unknown size does nothing.
                updateAdSize -> bannerAds[target as AdSize]?.setAdSize(extra as AdSize)
                requestBanner -> loadBanner(target as BannerInternal, extra as? ContentCallback)
                enableAppReturn -> {
                    val callback = target as AdCallback
                    // Replaces whatever handler is current, including one owned by another
                    // manager.
                    AppReturnAdsHandler.current = AppReturnAdsHandler(this@MediationManagerImpl, callback, null)
                }
                disableAppReturn -> {
                    val handler = AppReturnAdsHandler.current
                    // Clears the shared handler only when this manager owns it, so disabling here
                    // cannot remove another manager's app-return ads.
                    if (handler?.manager == this@MediationManagerImpl) {
                        AppReturnAdsHandler.current = null
                    }
                }
                skipAppReturn -> {
                    AppReturnAdsHandler.current?.skipNext = true
                }
                confirmInitialize -> completeInit()
                notifyListeners -> {
                    val event = InitialConfiguration(null, this@MediationManagerImpl)
                    var node = initListeners.root
                    // next is read before the callback runs so a callback that alters its own node
                    // does not change where the walk goes; each throw is logged and the walk
                    // continues.
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onCASInitialized(event)
                        } catch (th: Throwable) {
                            Log.e("CAS", "Catched SafeEvent", th)
                        }
                        node = next
                    }
                    // Cleared only after a successful initialization, so each listener hears of
                    // success at most once per registration.
                    initListeners.clear()
                }
                // Same walk as above but with an error message and without clearing, leaving
                // listeners registered for a later success.
                notifyNoConnection -> {
                    val event = InitialConfiguration("No connection", this@MediationManagerImpl)
                    var node = initListeners.root
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onCASInitialized(event)
                        } catch (th: Throwable) {
                            Log.e("CAS", "Catched SafeEvent", th)
                        }
                        node = next
                    }
                }
            }
        }

    }


    val isInitialized: Boolean
        get() = initialized


    override val isDemoAdMode: Boolean
        get() = AdapterRegistry.testMode == true


    /**
     * Enabling sets the bit, saves the flags when a context is available and retries the matching
     * controllers. Disabling only clears the bit: flags 0b011 with interstitial (mask 2) become
     * 0b011 and 0b101 = 0b001, without saving or touching any controller.
     */
    private fun applyEnabled(type: AdType, enabled: Boolean) {
        val mask = type.toFlag()
        if (enabled) {
            enabledFlags = enabledFlags or mask
            val context = ServiceLocator.contextService.contextOrNull
            if (context != null) {
                PrefsStore.save(PrefsStore.getPreferences(context), context, enabledFlags)
            }
            when (mask) {
                1 -> {
                    bannerAds.forEach {
                        it.value.retryRequest()
                    }
                }
                2 -> interstitialManager.retryRequest()
                4 -> rewardedManager.retryRequest()
            }

        } else {
            enabledFlags = enabledFlags and mask.inv()
        }
    }

    /**
     * Reuses the controller already mapped to the banner's size; otherwise creates one. Before
     * initialization it gets no unit indexes, so it has nothing to request until completeInit
     * rebuilds it with config.Banner.
     */
    fun loadBanner(banner: BannerInternal, listener: ContentCallback?) {
        val bannerManager = bannerAds[banner.size]
        if (bannerManager != null) {
            bannerManager.loadBanner(banner, listener)
            return
        }
        val newManager = if (initialized) {
            BannerRequestController(AdType.Banner, config, config.Banner, config.bEcpm, banner.size)
        } else {
            BannerRequestController(AdType.Banner, config, IntArray(0), config.bEcpm, banner.size)
        }
        newManager.setManager(this)

        PrefsStore.save(PrefsStore.getPreferences(banner.context), banner.context, banner.size)

        // Registered before loading so a later request for the same size finds and reuses this
        // controller.
        bannerAds.set(banner.size, newManager)
        newManager.loadBanner(banner, listener)
    }

    /**
     * Runs loadBanner later through the requestBanner task instead of on the caller's stack.
     */
    fun requestBanner(banner: BannerInternal, listener: ContentCallback?) {
        CASHandler.post(ManagerTask(requestBanner, banner, listener))
    }

    /**
     * Order matters: context, network monitoring, adapters, privacy and consent are prepared
     * before any configuration is chosen, because demo detection and the cache both read from the
     * context.
     */
    fun initialize(builder: ManagerBuilder) {
        // Init context, privacy, consent and adapters
        val contextService = builder.contextService ?: ServiceLocator.contextService
        val context = contextService.context
        CASHandler.startNetworkMonitor(context)
        AdapterRegistry.init(builder, context)
        PrivacySettings.load(context)
        ConsentFlow.start(builder)

        // Check is Demo Ad Mode
        val cachedConfig = ConfigCache.load(context, managerID)
        val isDemo = AdapterRegistry.isDemoMode(context, builder.demoKey)
        if (isDemo) {
            if (AdapterRegistry.isDebug) Log.d("CAS", "Apply DEMO ad data for test")
            config = AdsInternalConfig().apply {
                actual = true
                var hasTestData = false
                val extraData = AdapterRegistry.getString("testMediationData")
                if (extraData != null && extraData.isNotEmpty()) {
                    val parsed = Gson().fromJson(extraData, AdsInternalConfig::class.java)
                    providers = parsed.providers
                    admob_app_id = parsed.admob_app_id
                    applovin_app_id = parsed.applovin_app_id
                    hasTestData = true
                }
                // Demo mode uses every provider for every format in index order; with no test data
                // the provider list keeps its default contents.
                val allProviders = IntArray(providers.size) { it }
                Banner = allProviders
                Interstitial = allProviders
                Rewarded = allProviders
                // Floors fall with index: three providers give 3/1000, 2/1000 and 1/1000, i.e.
                // 0.003, 0.002 and 0.001, and banner and rewarded share the same array.
                iEcpm = FloatArray(providers.size) { (providers.size - it) / 1000f }
                bEcpm = iEcpm
                rEcpm = iEcpm
                if (hasTestData) DemoData.apply(this)
            }
            // Demo content is applied only when no last-page content has been set, so a caller's
            // own content is kept.
            if (lastPageAdContent == null) {
                lastPageAdContent = LastPageAdContent(
                    "Demo Ads",
                    "Nice job! You're displaying test ad from CAS.",
                    "https://ads-demo.example",
                    "https://media.example/images/background.jpg",
                    "https://ads-demo.example/images/logo.png"
                )
            }
            // A demo manager ID without a dot finishes at once with the demo config. One with a
            // dot continues below, and a later updateConfig may copy selected remote fields into
            // the demo config.
            if ("." !in managerID) {
                updateConfig(null)
                return
            }
        } else config = cachedConfig

        // A cached configuration marked actual is used directly; otherwise ConfigLoader receives
        // this manager, the enabled flags and the keys to fetch new settings.
        if (cachedConfig.actual) {
            if (AdapterRegistry.isDebug) Log.d("CAS", "Remote Settings loaded from cache")
            updateConfig(cachedConfig)
        } else {
            if (AdapterRegistry.isDebug) Log.d("CAS", "Require update Remote Settings")
            ConfigLoader(context, this, enabledFlags, builder.sdkKey, builder.appKey).load()
        }
    }

    /**
     * A null argument keeps the current config and only reapplies privacy and consent before
     * finishing initialization.
     */
    fun updateConfig(dataConfig: AdsInternalConfig?) {
        dataConfig?.let { loaded ->
            if (AdapterRegistry.isDebug) Log.d("CAS", "Update Remote settings success")
            // In demo mode only privacy, consent, timing, location, user and version fields are
            // copied, so the demo providers, units and floors survive; otherwise the loaded config
            // replaces everything.
            if (isDemoAdMode) {
                config.apply {
                    privacy = loaded.privacy
                    consentFlow = loaded.consentFlow
                    inter_delay = loaded.inter_delay
                    banner_refresh = loaded.banner_refresh
                    appName = loaded.appName
                    Location = loaded.Location
                    privacyPref = loaded.privacyPref
                    userCountry = loaded.userCountry
                    userIP = loaded.userIP
                    sdkVersion = loaded.sdkVersion
                }
            } else config = loaded
        }
        PrivacySettings.update(config)
        ConsentFlow.refresh()
        completeInit()
    }

    fun completeInit() {
        // Continues only when validateOrPost accepts the current call; otherwise the
        // confirmInitialize task is handed to CASHandler and this invocation stops.
        if (!CASHandler.validateOrPost(ManagerTask(confirmInitialize))) return
        val context = ServiceLocator.contextService.context
        (CAS.settings as InternalSettings).applySettings(context, config)

        SdkManagers.add(this)
        AdapterRegistry.setConfig(config)
        DeviceInfo.update(context, config, managerID)

        if (isDemoAdMode) Log.e("CAS", "Initialization complete in TEST AD MODE by CAS version: " + CAS.getSDKVersion() + " for enabled placements: " + enabledFlags.toString(2) +
                "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n" +
                "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        else Log.d("CAS", "Initialization complete with id: " + managerID + " by CAS version: " + CAS.getSDKVersion() + " for enabled placements: " + enabledFlags.toString(2))

        // Set before the controllers are rebuilt, so loadBanner calls after this point build
        // banner controllers with config.Banner directly.
        initialized = true
        // Every existing banner controller is replaced with one built from the final config, and
        // takeOver moves the old controller's state across; the map is rebuilt as a new
        // LinkedHashMap.
        bannerAds.map {
            val size = it.key
            val controller = BannerRequestController(AdType.Banner, config, config.Banner, config.bEcpm, size)
            controller.setManager(this)
            controller.takeOver(it.value)
            size to controller
        }.let {
            bannerAds = it.toMap(LinkedHashMap())
        }
        // Unlike banners, the old interstitial controller's state is carried over only when bit 2
        // of enabledFlags is set; rewarded below uses bit 4 the same way.
        interstitialManager = AdRequestController(AdType.Interstitial, config, config.Interstitial, config.iEcpm, null).apply {
            setManager(this@MediationManagerImpl)
            if (enabledFlags and 2 == 2) {
                takeOver(interstitialManager)
            }
        }
        rewardedManager = AdRequestController(AdType.Rewarded, config, config.Rewarded, config.rEcpm, null).apply {
            setManager(this@MediationManagerImpl)
            if (enabledFlags and 4 == 4) {
                takeOver(rewardedManager)
            }
        }
        // Listener callbacks go through CASHandler.main, and only when at least one listener is
        // registered.
        if (initListeners.root != null) CASHandler.main(ManagerTask(notifyListeners))
    }


    /**
     * Banner lookups need the exact size key, so a size with no loaded banner returns null, as
     * does any type other than the three handled.
     */
    fun findManager(type: AdType, size: AdSize?): AdRequestController? {
        return when (type) {
            AdType.Interstitial -> interstitialManager
            AdType.Rewarded -> rewardedManager
            AdType.Banner -> bannerAds[size]
            else -> null
        }
    }

    override fun setHandler(handler: MediationInternalEvents.Handler?, type: AdType, size: AdSize?) {
        findManager(type, size)?.setEventsHandler(handler)
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // True only when every bit of the type's flag is set in enabledFlags.
        return enabledFlags and flag == flag
    }

    override val onAdLoadEvent: CASEvent<AdLoadCallback>
        get() = adLoadEvent

    override val onStatusChanged: CASEvent<AdStatusListener>
        get() = statusEvent

    /**
     * loaded selects the waterfall controller's units; false selects the bidding controller's
     * units. Both are copied into new lists, and a missing controller gives null.
     */
    override fun getData(type: AdType, loaded: Boolean, size: AdSize?): List<MediationUnit>? {
        return findManager(type, size)?.run {
            if (loaded) getWaterfallController().getUnits().toList()
            else getBiddingController().getUnits().toList()
        }
    }

    @Deprecated("Will be removed in the future")
    override fun getInternalRef(type: AdType, waterfall: Boolean, size: AdSize?): Any? {
        // Pairs the network info of each unit with the unit list itself, in the same order.
        return getData(type, waterfall, size)?.let {
            Pair(it.map { unit -> unit.networkInfo }, it)
        }
    }

    override val isInterstitialReady: Boolean
        get() = interstitialManager.canLoad(true)

    override val isRewardedAdReady: Boolean
        get() = rewardedManager.canLoad(false)

    override val isFullscreenAdVisible: Boolean
        get() = FullscreenContent.isShowing

    override fun loadInterstitial() {
        CASHandler.selft(ManagerTask(loadInterstitial))
    }

    override fun loadRewardedAd() {
        CASHandler.selft(ManagerTask(loadRewarded))
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.selft(ManagerTask(enableAppReturn, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.selft(ManagerTask(disableAppReturn))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.selft(ManagerTask(skipAppReturn))
    }

    override fun showInterstitial(activity: Activity, handler: AdCallback?) {
        CASHandler.selft(ManagerTask(showInterstitial, activity, handler))
    }

    override fun showRewardedAd(activity: Activity, handler: AdCallback?) {
        CASHandler.selft(ManagerTask(showRewarded, activity, handler))
    }

    override var lastPageAdContent: LastPageAdContent?
        get() = lastPageAd
        set(value) {
            // A non-null content with an empty destination URL is rejected and clears any stored
            // content instead of keeping the previous value.
            if (value != null && value.destinationURL.isEmpty()) {
                Log.e("CAS", "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.")
                lastPageAd = null
            } else lastPageAd = value
        }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        if (AdapterRegistry.isDebug) Log.v("CAS", "Set enabled processing by user of type " + type + " to " + enabled)
        // The flag change itself runs in the enableAdType task.
        CASHandler.selft(ManagerTask(enableAdType, type, enabled))
    }

    /**
     * Task codes matched by ManagerTask.run; each must be distinct, and codes without a branch
     * there do nothing when run.
     */
    companion object {
        // Task
        const val init = 1
        const val loadInterstitial = 2
        const val loadRewarded = 3
        const val showInterstitial = 4
        const val showRewarded = 5
        const val enableAdType = 7
        const val updateAdSize = 8
        const val requestBanner = 11
        const val notifyListeners = 15
        const val enableAppReturn = 16
        const val disableAppReturn = 17
        const val skipAppReturn = 18
        const val confirmInitialize = 19
        const val notifyNoConnection = 20
    }
}
