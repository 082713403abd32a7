/*
 * Saves each manager's settings as JSON, with a save time, under keys ending in the managerID, and
 * loads them back only while fresh.
 */
package com.cleversolutions.internal

import android.content.Context
import com.google.gson.Gson

/** The remote settings saved per manager; actual only while younger than MAX_AGE_MILLIS. */
object ConfigCache {
    /**
     * 24 h equals 86 400 000 ms.
     */
    const val MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L

    fun load(context: Context, managerID: String): AdsInternalConfig {
        val prefs = PrefsStore.getPreferences(context)
        val json = prefs.getString("config_$managerID", null)
        val age = System.currentTimeMillis() - prefs.getLong("configTime_$managerID", 0L)
        // A missing save time reads as 0, which makes the age huge and returns the default,
        // non-actual config. A copy saved 25 h ago has an age of 90 000 000 ms, which is over the
        // limit.
        if (json == null || age > MAX_AGE_MILLIS) return AdsInternalConfig()
        return Gson().fromJson(json, AdsInternalConfig::class.java).apply { actual = true }
    }

    fun save(context: Context, managerID: String, config: AdsInternalConfig) {
        PrefsStore.getPreferences(context).edit()
            .putString("config_$managerID", Gson().toJson(config))
            .putLong("configTime_$managerID", System.currentTimeMillis())
            .apply()
    }
}
