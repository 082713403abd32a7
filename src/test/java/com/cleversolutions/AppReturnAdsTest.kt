/*
 * Checks that coming back to the app shows an interstitial once app-return ads are on, that
 * skipNextAppReturnAds drops only the next return's ad, and that none is shown after disabling.
 */
package com.cleversolutions

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class AppReturnAdsTest : ManagerTestBase() {
    private val screen = Robolectric.buildActivity(Activity::class.java).setup()

    private fun leaveAndReturn() {
        // Goes through the lifecycle calls an activity gets when the user leaves and comes back.
        screen.pause().stop().restart().resume()
        idle()
    }

    @Test
    fun returningShowsAnInterstitialExceptTheSkippedOneAndNoneOnceDisabled() {
        val manager = startDemo(provider())
        manager.enableAppReturnAds(adCallback)
        idle()
        leaveAndReturn()
        dialog()!!.dismiss()
        idle()
        assertEquals(listOf("complete", "closed"), shows())

        manager.skipNextAppReturnAds()
        leaveAndReturn()
        assertNull(dialog())
        leaveAndReturn()
        dialog()!!.dismiss()
        idle()

        manager.disableAppReturnAds()
        idle()
        leaveAndReturn()
        assertNull(dialog())
    }
}
