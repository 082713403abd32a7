/*
 * Drives a demo manager through its public calls and checks what a host app would see:
 * initialization data, automatic and manual loading, showing and completion, bidding prices, show
 * refusals, disabled formats, retry timing and adapter name lookups. Each test sets its providers
 * through startDemo, runs the loopers with idle, and reads the recorded callbacks or dialogs.
 */
package com.cleversolutions

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Context
import android.net.ConnectivityManager
import com.cleversolutions.adapters.StubAdapter
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationInternalEvents
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.ApplicationState
import com.cleversolutions.internal.InternalUtils
import com.cleversolutions.internal.mediation.AdapterLoadResult
import com.cleversolutions.internal.mediation.AdapterRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MediationManagerTest : ManagerTestBase() {

    @Test
    fun demoModeInitializesWithTestDataAsEveryWaterfall() {
        // lastPage = true keeps the demo Last Page content so that its destination can be read.
        val manager = startDemo(provider(), provider(bid = 1.0), lastPage = true)
        assertTrue(events.contains("initialized: null"))
        assertTrue(manager.isDemoAdMode)
        assertEquals("https://ads-demo.example", manager.lastPageAdContent!!.destinationURL)
        assertEquals(2, manager.config.Banner.size)
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            val waterfall = manager.getData(type, true, null)!!
            // The provider with a bid is in both waterfalls too, so each lists two Stub units.
            assertEquals(listOf("Stub", "Stub"), waterfall.map { it.network })
            assertTrue(waterfall.all { it.networkInfo.isTest })
        }
        // The false list holds the bidders, one per provider with a bid, under the bidder's own
        // network name.
        assertEquals(listOf("StubBidding"), manager.getData(AdType.Interstitial, false, null)!!.map { it.network })
        @Suppress("DEPRECATION")
        val ref = manager.getInternalRef(AdType.Rewarded, true, null) as Pair<*, *>
        assertEquals(manager.getData(AdType.Rewarded, true, null)!!.map { it.networkInfo }, ref.first)
    }

    @Test
    fun interstitialLoadsAutomaticallyShowsAndLoadsAgain() {
        val manager = startDemo(provider())
        // Sorted so the check does not depend on which format finished loading first.
        assertEquals(listOf("initialized: null", "loaded Interstitial", "loaded Rewarded"), events.sorted())
        assertTrue(manager.isInterstitialReady)
        manager.showInterstitial(activity, adCallback)
        idle()
        // Demo units are test units, so the dialog's title is "Test Ad".
        assertEquals("Test Ad", shadowOf(dialog()).title)
        assertTrue(manager.isFullscreenAdVisible)
        click(BUTTON_POSITIVE)
        assertEquals(listOf("complete", "closed"), shows())
        assertFalse(manager.isFullscreenAdVisible)
        assertTrue(AdapterRegistry.interstitialShowTime.get() > 0)
        assertTrue(manager.isInterstitialReady)
    }

    @Test
    fun rewardedCompletesOnlyWhenWatched() {
        val manager = startDemo(provider())
        manager.showRewardedAd(activity, adCallback)
        idle()
        // Skip closes without completing; only the Close button of a rewarded ad completes it.
        click(BUTTON_NEGATIVE)
        assertEquals(listOf("closed"), shows())
        assertTrue(manager.isRewardedAdReady)
        manager.showRewardedAd(activity, adCallback)
        idle()
        click(BUTTON_POSITIVE)
        assertEquals(listOf("closed", "complete", "closed"), shows())
    }

    @Test
    fun rewardedFallsBackToInterstitialWhenAllowed() {
        CAS.settings.loadingMode = 5
        // With only the interstitial loaded by hand, this setting lets the rewarded show use it,
        // as the message "Stub Interstitial" proves.
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        val manager = startDemo(provider())
        manager.loadInterstitial()
        idle()
        manager.showRewardedAd(activity, adCallback)
        idle()
        assertEquals("Stub Interstitial", shadowOf(dialog()).message)
    }

    /** Bidding wins over a cheaper waterfall at 10% of the gap, or at the highest floor under its bid. */
    @Test
    fun winnerIsPaidItsPrice() {
        var manager = startDemo(provider(), provider(bid = 1.0))
        var bidder = manager.getData(AdType.Interstitial, false, null)!![0] as BiddingUnit
        // 0.002 + 0.1 × (1.0 − 0.002) = 0.1018: the cheaper price plus a tenth of the gap up to
        // the bid.
        assertEquals(0.002 + 0.1 * (1.0 - 0.002), bidder.agent!!.cpm, 1e-6)

        manager = startDemo(provider(fill = false), provider(fill = false, bid = 1.0))
        bidder = manager.getData(AdType.Interstitial, false, null)!![0] as BiddingUnit
        // With no fill below it, the bidder pays the highest floor under its bid, as getBidPrice
        // gives.
        assertEquals(0.002, bidder.agent!!.cpm, 1e-6)

        manager = startDemo(provider(), provider(bid = 0.001))
        bidder = manager.getData(AdType.Interstitial, false, null)!![0] as BiddingUnit
        // A bid of 0.001 is under the waterfall, so the bidder gets no agent and the waterfall ad
        // stays ready.
        assertNull(bidder.agent)
        assertTrue(manager.isInterstitialReady)
    }

    @Test
    fun showFailsWithTheReasonsMessage() {
        CAS.settings.loadingMode = 5
        val manager = startDemo(provider())
        val controller = manager.findManager(AdType.Interstitial, null)!!
        // Each call below meets a refusal. The missing network and the interval stay in force from
        // their lines on, so later calls still meet them.
        controller.show(null, adCallback, true)
        manager.showInterstitial(activity, adCallback)
        idle()
        // From here on the device reports no active network.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        manager.showInterstitial(activity, adCallback)
        idle()
        ApplicationState.isPaused = true
        manager.showInterstitial(activity, adCallback)
        idle()
        ApplicationState.isPaused = false
        CAS.settings.interstitialInterval = 60
        // A show time of now with a 60-second interval means the interval has not yet passed.
        AdapterRegistry.interstitialShowTime.set(System.currentTimeMillis())
        manager.showInterstitial(activity, adCallback)
        idle()
        manager.setEnabled(AdType.Interstitial, false)
        manager.showInterstitial(activity, adCallback)
        manager.loadRewardedAd()
        idle()
        manager.showRewardedAd(activity, adCallback)
        idle()
        manager.showRewardedAd(activity, adCallback)
        idle()
        // The whole list is compared, so adding or dropping a refusing call above shifts every
        // expected code.
        assertEquals(
            listOf(0, 1001, 2, 2003, 2001, 1002, 2002).map { "show failed: " + AdErrors.getMessage(it) },
            shows())
    }

    @Test
    fun disabledFormatIsRefusedOnceUntilEnabled() {
        val manager = startDemo(provider(), flags = 4)
        assertFalse(manager.isEnabled(AdType.Interstitial))
        manager.loadInterstitial()
        idle()
        manager.findManager(AdType.Interstitial, null)!!.requestAd()
        idle()
        // Two requests but one event: the refusal is reported only once while the format stays
        // disabled.
        assertEquals(1, events.count { it == "load failed Interstitial: Ad type is disabled" })
        manager.setEnabled(AdType.Interstitial, true)
        idle()
        assertTrue(manager.isEnabled(AdType.Interstitial))
        // Enabling starts a load by itself, since loading mode 0 is automatic.
        assertTrue(manager.isInterstitialReady)
    }

    @Test
    fun failedLoadRetriesWithGrowingDelay() {
        val manager = startDemo(provider(fill = false), flags = 2)
        // Counts each unit entering status 1, that is, each load that starts.
        val loads = ArrayList<MediationUnit>()
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(unit: MediationUnit) { if (unit.status == 1) loads.add(unit) }
        })
        // The first round failed too, but the demo Last Page content stood in for it.
        manager.loadInterstitial()
        idle()
        assertTrue(events.contains("load failed Interstitial: No Fill"))
        loads.clear()
        // Retry delays grow by a tenth of the timeout: a 10 000 ms timeout gives a retry 2 000 ms
        // after the failure and another 3 000 ms after that retry.
        val step = InternalUtils.getTimeoutMillis() / 10
        for ((retry, delay) in listOf(2 * step, 3 * step).withIndex()) {
            // 10 ms short of the delay no new load has started; the last 10 ms starts it.
            idle(delay - 10)
            assertEquals(retry, loads.size)
            idle(10)
            assertEquals(retry + 1, loads.size)
        }
    }

    @Test
    fun manualModeLoadsOnlyOnRequestAndNeverRetries() {
        CAS.settings.loadingMode = 5
        val manager = startDemo(provider(fill = false), flags = 2)
        val statuses = ArrayList<Int>()
        manager.setHandler(object : MediationInternalEvents.Handler {
            override fun onEvent(unit: MediationUnit, status: Int) { statuses.add(status) }
        }, AdType.Interstitial, null)
        assertEquals(listOf("initialized: null"), events)
        manager.loadInterstitial()
        idle()
        // One round only: loading (1), then the status 3 the provider reports for no fill.
        assertEquals(listOf(1, 3), statuses)
        assertTrue(events.contains("load failed Interstitial: No Fill"))
        // Ten timeouts' worth of time pass with no new status, so no retry was scheduled.
        idle(10 * InternalUtils.getTimeoutMillis())
        assertEquals(listOf(1, 3), statuses)
    }

    @Test
    fun adapterNames() {
        assertEquals("AL", AdapterLoadResult.toShortCode("AppLovin"))
        assertEquals("", AdapterLoadResult.toShortCode("Unknown"))
        assertEquals("GoogleAds", AdapterLoadResult.toAdapterName("AdMob"))
        assertNull(AdapterLoadResult.toAdapterName("MAX"))
        // createResult finds the adapter from a lowercase name; an unknown name fails, and an
        // empty one gives an empty result.
        assertTrue(AdapterLoadResult.createResult("stub").adapter is StubAdapter)
        assertTrue(AdapterLoadResult.createResult("Missing").isFailed)
        assertTrue(AdapterLoadResult.createResult("").isEmpty)
    }
}
