/*
 * Gives each test a manager started as a host app would, with its settings written to preferences
 * first, and a list, events, into which every initialization, load and show callback writes a
 * line. resetLibraryState undoes global library state between tests. idle drives the library's
 * thread and the main thread by hand, and dialog and click let a test see and press the dialog an
 * ad shows.
 */
package com.cleversolutions

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AppReturnAdsHandler
import com.cleversolutions.internal.ApplicationState
import com.cleversolutions.internal.ManagerBuilder
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.MediationManagerImpl
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** Starts managers as a host app does and records every callback they give, in order. */
@RunWith(RobolectricTestRunner::class)
abstract class ManagerTestBase {
    val app = RuntimeEnvironment.getApplication()!!
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Lines look like "loaded Interstitial" or "show failed: <message>", and tests match them as
     * text.
     */
    val events = CopyOnWriteArrayList<String>()

    val adCallback = object : AdCallback {
        override fun onComplete() { events.add("complete") }
        override fun onClosed() { events.add("closed") }
        override fun onShowFailed(message: String) { events.add("show failed: $message") }
    }

    @Before
    fun resetLibraryState() {
        // These settings and counters are global and outlive a test, so an earlier show time or
        // interval could otherwise block this test's shows.
        CAS.settings.loadingMode = 0
        CAS.settings.interstitialInterval = 0
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
        AdapterRegistry.interstitialShowTime.set(0)
        AppReturnAdsHandler.current = null
        ApplicationState.isPaused = false
    }

    /** What the app's AdCallback heard, in order. */
    fun shows() = events.filter { it == "complete" || it == "closed" || it.startsWith("show failed") }

    /** Closes an ad left showing, which would block the next test's shows. */
    @After
    fun closeShownAd() {
        dialog()?.dismiss()
        idle()
    }

    /** A provider of the stand-in network. */
    fun provider(fill: Boolean = true, bid: Double? = null): String =
        """{"net":"Stub","settings":{"fill":"$fill"${bid?.let { ",\"bid\":\"$it\"" } ?: ""}}}"""

    fun setting(key: String, value: String) {
        // commit writes at once, so start can read the value right after.
        PrefsStore.getPreferences(app).edit().putString(key, value).commit()
    }

    /** A manager in demo mode whose every waterfall is these providers. */
    internal fun startDemo(vararg providers: String, flags: Int = 6, lastPage: Boolean = false): MediationManagerImpl {
        // Every provider string goes into one JSON list; for example, provider(fill = false, bid =
        // 1.0) adds {"net":"Stub","settings":{"fill":"false","bid":"1.0"}}.
        setting("testMediationData", """{"providers":[${providers.joinToString(",")}]}""")
        val manager = start("demo", "demo-key", flags)
        // Clearing the demo Last Page content keeps it from covering a failed load, so the test
        // sees the failure.
        if (!lastPage) manager.lastPageAdContent = null
        return manager
    }

    internal fun start(id: String, demoKey: String?, flags: Int): MediationManagerImpl {
        // Holds the library's thread until the load listener is in place.
        val gate = CountDownLatch(1)
        // The posted task blocks that thread until countDown, so loads started by build() cannot
        // report before onAdLoadEvent holds the recorder below.
        CASHandler.post { gate.await() }
        val manager = ManagerBuilder(activity).apply {
            managerId = id
            enabledFlags = flags
            this.demoKey = demoKey
            listener = object : InitializationListener {
                override fun onCASInitialized(config: InitialConfiguration) { events.add("initialized: ${config.error}") }
            }
        }.build() as MediationManagerImpl
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { events.add("loaded $type") }
            override fun onAdFailedToLoad(type: AdType, error: String) { events.add("load failed $type: $error") }
        })
        gate.countDown()
        idle()
        return manager
    }

    /** Runs the library's thread and the main thread until both are idle, after millis of time. */
    fun idle(millis: Long = 0) {
        // Advances the main looper's clock and runs the tasks that come due, such as a retry
        // posted with a delay.
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // A task on one looper can post to another, so eight passes over all loopers let such
        // chains settle; a chain with more hops would be left pending.
        repeat(8) { ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() } }
    }

    /**
     * A dismissed dialog counts as none, so tests can assert that nothing is showing.
     */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun click(button: Int) {
        dialog()!!.getButton(button).performClick()
        idle()
    }
}
