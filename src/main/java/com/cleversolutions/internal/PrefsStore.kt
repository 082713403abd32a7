/*
 * All library preferences live in one private file. The save helpers write with apply, so the disk
 * write happens in the background.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdSize

/** The library's own preferences: settings for it, and what it keeps between starts. */
object PrefsStore {
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("mediation_settings", Context.MODE_PRIVATE)

    fun save(prefs: SharedPreferences, context: Context, enabledFlags: Int) {
        prefs.edit().putInt("enabledFlags", enabledFlags).apply()
    }

    fun save(prefs: SharedPreferences, context: Context, size: AdSize?) {
        // A 320 by 50 size is stored as "320x50"; a null size removes the key.
        prefs.edit().putString("bannerSize", size?.let { "${it.width}x${it.height}" }).apply()
    }
}
