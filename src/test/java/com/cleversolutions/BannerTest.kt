/*
 * Tests banners end to end: each BannerInternal is built, given a recording listener and loaded,
 * and the test checks the view it holds and what the listener heard.
 */
package com.cleversolutions

import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.BannerInternal
import com.cleversolutions.internal.ConfigLoader
import com.cleversolutions.internal.content.ContentCallback
import com.cleversolutions.internal.mediation.MediationManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import settingsserver.SettingsServer
import java.net.ServerSocket

class BannerTest : ManagerTestBase() {
    private val listener = object : ContentCallback {
        override fun onAdLoaded() { events.add("banner loaded") }
        override fun onAdFailed(error: String) { events.add("banner failed: $error") }
    }

    private fun request(manager: MediationManagerImpl, size: AdSize) =
        BannerInternal(activity, size, manager).also {
            it.listener = listener
            it.loadNextAd()
            idle()
        }

    @Test
    fun bannerRequestedBeforeInitializationLoadsOnceInitialized() {
        // Opening and closing a ServerSocket gives a port that is free for now; the first server
        // only lends its url, so start finds nothing answering there.
        val port = ServerSocket(0).use { it.localPort }
        SettingsServer(port).use { setting("configUrl", it.url) }
        val manager = start("com.mellevia.matchcruise", null, 1)
        val banner = request(manager, AdSize(320, 50))
        assertEquals(0, banner.childCount)
        // A server again on the same port, with time advanced by RETRY_MILLIS, lets the settings
        // load and the pending banner request go through.
        SettingsServer(port).use { idle(ConfigLoader.RETRY_MILLIS) }
        assertTrue(events.contains("banner loaded"))
        // The view reads "Ad", not "Test Ad", because these settings are not demo data.
        assertEquals("Ad", (banner.getChildAt(0) as TextView).text)
    }

    @Test
    fun eachSizeHasItsOwnController() {
        val manager = startDemo(provider(), flags = 1)
        request(manager, AdSize(320, 50))
        request(manager, AdSize(728, 90))
        assertEquals(2, events.count { it == "banner loaded" })
        assertNotSame(manager.findManager(AdType.Banner, AdSize(320, 50)), manager.findManager(AdType.Banner, AdSize(728, 90)))
    }

    @Test
    fun failedRequestReachesTheListener() {
        val manager = startDemo(provider(fill = false), flags = 1)
        request(manager, AdSize(320, 50))
        assertTrue(events.contains("banner failed: No Fill"))
    }
}
