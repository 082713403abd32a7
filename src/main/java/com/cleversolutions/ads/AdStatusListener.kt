/*
 * Listener handed the mediation unit whose status changed.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.mediation.MediationUnit

interface AdStatusListener {
    fun onAdStatusChanged(unit: MediationUnit)
}
