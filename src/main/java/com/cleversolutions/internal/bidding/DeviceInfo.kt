/*
 * update copies the manager ID and the user's country and IP from the applied settings. The values
 * stay until the next update, whichever manager makes it.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import com.cleversolutions.internal.AdsInternalConfig

/** What bidders may tell of the device and user, from the last applied settings. */
object DeviceInfo {
    var managerID: String? = null
    var userCountry: String? = null
    var userIP: String? = null

    fun update(context: Context, config: AdsInternalConfig, managerID: String) {
        this.managerID = managerID
        userCountry = config.userCountry
        userIP = config.userIP
    }
}
