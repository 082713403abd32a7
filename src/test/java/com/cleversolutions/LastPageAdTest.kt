/*
 * Checks the Last Page content shown when no interstitial is ready, and that content with no
 * destination is not accepted.
 */
package com.cleversolutions

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LastPageAdTest : ManagerTestBase() {

    @Test
    fun showsTheContentWhenNoAdIsReadyAndOpensItsDestination() {
        // Loading mode 5 loads nothing by itself, as the manual-mode test in MediationManagerTest
        // shows, so no ad is ready when the show is asked for.
        CAS.settings.loadingMode = 5
        val manager = startDemo(provider())
        manager.lastPageAdContent = LastPageAdContent("Our game", "Play it", "https://example.org/game", "", "")
        manager.showInterstitial(activity, adCallback)
        idle()
        assertEquals("Our game", shadowOf(dialog()).title)
        assertEquals("Play it", shadowOf(dialog()).message)
        click(BUTTON_POSITIVE)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/game", opened.dataString)
        // The callback still hears complete then closed, as for any shown ad.
        assertEquals(listOf("complete", "closed"), shows())
    }

    @Test
    fun contentWithoutDestinationIsRefused() {
        val manager = startDemo(provider(), lastPage = true)
        manager.lastPageAdContent = LastPageAdContent("Our game", "Play it", "", "", "")
        // lastPage = true keeps the demo content first, so the null shows that refused content
        // clears it rather than leaving the old content in place.
        assertNull(manager.lastPageAdContent)
    }
}
