/*
 * Checks where a manager's settings come from: a local settings server, the cache it leaves in
 * preferences, a retry while the server is away, a consent dialog the settings ask for, and the
 * example activity working from the same settings.
 */
package com.cleversolutions

import android.content.DialogInterface.BUTTON_POSITIVE
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.ConfigCache
import com.cleversolutions.internal.ConfigLoader
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.PrivacySettings
import com.mellevia.matchcruise.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import settingsserver.SettingsServer
import java.net.ServerSocket

class RemoteSettingsTest : ManagerTestBase() {
    private val appId = "com.mellevia.matchcruise"

    @Test
    fun settingsComeFromTheServerThenFromTheCache() {
        // use closes the server once start returns, so only the first start can reach it.
        val firstManager = SettingsServer().use {
            setting("configUrl", it.url)
            start(appId, null, 6)
        }
        // The server has stopped: the second start takes the cached settings.
        val secondManager = start(appId, null, 6)
        for (manager in listOf(firstManager, secondManager)) {
            assertEquals(listOf("Stub", "Stub"), manager.getData(AdType.Interstitial, true, null)!!.map { it.network })
            // Same data both times: the second entry's cpm is 1.0 whether fetched or cached.
            assertEquals(1.0, manager.getData(AdType.Interstitial, true, null)!![1].cpm, 0.0)
        }
        assertEquals(2, events.count { it == "initialized: null" })

        // A cache older than its age is fetched again.
        PrefsStore.getPreferences(app).edit()
            .putLong("configTime_$appId", System.currentTimeMillis() - ConfigCache.MAX_AGE_MILLIS - 1).commit()
        // configTime set one millisecond past MAX_AGE_MILLIS makes the cache stale, and with no
        // server the fetch gives No connection.
        start(appId, null, 6)
        assertTrue(events.contains("initialized: No connection"))
    }

    @Test
    fun noConnectionUntilTheServerAnswers() {
        val port = ServerSocket(0).use { it.localPort }
        SettingsServer(port).use { setting("configUrl", it.url) }
        val manager = start(appId, null, 2)
        assertEquals(listOf("initialized: No connection"), events)
        SettingsServer(port).use {
            idle(ConfigLoader.RETRY_MILLIS)
            // The prefix ends in a lowercase n, so it matches "initialized: null" and skips the
            // earlier "No connection".
            assertEquals("initialized: null", events.find { it.startsWith("initialized: n") })
            assertTrue(manager.isInterstitialReady)
        }
    }

    @Test
    fun consentIsAskedOnceWhenTheSettingsAskForIt() {
        SettingsServer().use {
            setting("configUrl", it.url)
            start("com.example.consent", null, 2)
            assertEquals("Personalized ads", shadowOf(dialog()).title)
            click(BUTTON_POSITIVE)
            assertEquals(true, PrivacySettings.consent)
            // Removing the cached settings makes the next start fetch them again, yet the stored
            // consent keeps the dialog away.
            PrefsStore.getPreferences(app).edit().remove("config_com.example.consent").commit()
            start("com.example.consent", null, 2)
            assertNull(dialog())
        }
    }

    @Test
    fun exampleShowsAnInterstitialFromTheServersSettings() {
        SettingsServer().use { server ->
            setting("configUrl", server.url)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            idle()
            assertEquals("Ad", shadowOf(dialog()).title)
            // Closing the dialog leaves no ad showing for the next test.
            click(BUTTON_POSITIVE)
        }
    }
}
