/*
 * Process-wide adapter state: the debug flag that turns on log output, the demo flag, the last
 * interstitial close time and a cache of adapters by network name.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.content.pm.ApplicationInfo
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.ManagerBuilder
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.ServiceLocator
import java.util.concurrent.atomic.AtomicLong

internal object AdapterRegistry {
    var isDebug = false
    var testMode: Boolean? = null
    /** When the last interstitial closed, in milliseconds. */
    val interstitialShowTime = AtomicLong(0)
    private val adapters = HashMap<String, AdapterLoadResult?>()
    private var config: AdsInternalConfig? = null

    /** The network's adapter, created once; null where there is none. */
    @Synchronized
    operator fun get(net: String): MediationAdapter? =
        adapters.getOrPut(net) { AdapterLoadResult.toAdapterName(net)?.let { AdapterLoadResult.createResult(it) } }?.adapter

    fun init(builder: ManagerBuilder, context: Context) {
        // isDebug follows the app's debuggable flag.
        isDebug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun isDemoMode(context: Context, demoKey: String?): Boolean {
        // A null or empty demoKey gives false, and the answer is also kept in testMode.
        val demo = !demoKey.isNullOrEmpty()
        testMode = demo
        return demo
    }

    fun getString(key: String): String? =
        ServiceLocator.contextService.contextOrNull?.let { PrefsStore.getPreferences(it).getString(key, null) }

    fun setConfig(config: AdsInternalConfig) {
        this.config = config
    }
}
