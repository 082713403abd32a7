/*
 * load runs the fetch on the calling thread, then saves the result and hands it to the manager. On
 * failure it tells the manager's listeners on the main thread and posts one more load to the
 * library thread. Each further failure schedules another attempt.
 */
package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.MediationManagerImpl
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Fetches the remote settings from the address in the configUrl setting. While that fails the
 * listeners hear "No connection" and the fetch is tried again after RETRY_MILLIS.
 */
internal class ConfigLoader(
    private val context: Context,
    private val manager: MediationManagerImpl,
    private val flags: Int,
    private val sdkKey: String?,
    private val appKey: String?
) {
    fun load() {
        val config = try {
            fetch()
        } catch (e: Exception) {
            Log.w("CAS", "Update Remote settings failed: $e")
            CASHandler.main(manager.ManagerTask(MediationManagerImpl.notifyNoConnection))
            CASHandler.post(RETRY_MILLIS) { load() }
            return
        }
        // Marked actual, saved so later starts within ConfigCache.MAX_AGE_MILLIS can reuse it,
        // then applied by the manager.
        config.actual = true
        ConfigCache.save(context, manager.managerID, config)
        manager.updateConfig(config)
    }

    private fun fetch(): AdsInternalConfig {
        val base = AdapterRegistry.getString("configUrl") ?: throw IOException("No configUrl setting")
        // Null keys are sent empty. For example, managerID "a b", flags 3 and no sdkKey give
        // id=a+b&flags=3&sdk=&app=…&version=1.0.0.
        val query = "id=" + encode(manager.managerID) + "&flags=$flags&sdk=" + encode(sdkKey) +
                "&app=" + encode(appKey) + "&version=" + CAS.getSDKVersion()
        val connection = URL("$base?$query").openConnection() as HttpURLConnection
        // Connecting and reading may each take at most 10 s.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            // Any status other than 200 throws, which sends load down its retry path. The
            // connection closes in every case.
            if (connection.responseCode != 200) throw IOException("HTTP " + connection.responseCode)
            return connection.inputStream.reader().use { Gson().fromJson(it, AdsInternalConfig::class.java) }
        } finally {
            connection.disconnect()
        }
    }

    private fun encode(value: String?): String = URLEncoder.encode(value ?: "", "UTF-8")

    companion object {
        const val RETRY_MILLIS = 10_000L
    }
}
