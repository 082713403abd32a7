/*
 * Java-visible entry point that holds the shared settings instance and the version string sent
 * with settings requests.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.internal.InternalSettings

object CAS {
    @JvmStatic
    val settings: AdsSettings = InternalSettings()

    @JvmStatic
    fun getSDKVersion(): String = "1.0.0"
}
