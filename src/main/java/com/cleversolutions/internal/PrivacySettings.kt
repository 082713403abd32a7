/*
 * load must run first: it binds the preferences that setConsent writes to, and it reads consent as
 * null when none was ever stored.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences

/** The user's stored consent, and whether the remote settings ask for it. */
object PrivacySettings {
    var consent: Boolean? = null
        private set
    var consentRequired = false
        private set
    private var prefs: SharedPreferences? = null

    fun load(context: Context) {
        val stored = PrefsStore.getPreferences(context)
        prefs = stored
        consent = if (stored.contains("consent")) stored.getBoolean("consent", false) else null
    }

    fun update(config: AdsInternalConfig) {
        // Any consentFlow other than 1, such as 0 or 2, means consent is not required.
        consentRequired = config.consentFlow == 1
    }

    fun setConsent(value: Boolean) {
        consent = value
        // Before load has run, prefs is null and the value lives in memory only.
        prefs?.edit()?.putBoolean("consent", value)?.apply()
    }
}
