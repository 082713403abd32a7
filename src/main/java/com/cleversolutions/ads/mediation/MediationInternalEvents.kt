/*
 * A read-only view of a manager's units per ad type and banner size, plus a handler that receives
 * each unit's status events.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

interface MediationInternalEvents {
    fun setHandler(handler: Handler?, type: AdType, size: AdSize?)

    /** loaded true gives the waterfall's units, false the bidders'. */
    fun getData(type: AdType, loaded: Boolean, size: AdSize?): List<MediationUnit>?

    /** A pair of the units' networkInfo and the units. */
    @Deprecated("Will be removed in the future")
    fun getInternalRef(type: AdType, waterfall: Boolean, size: AdSize?): Any?

    interface Handler {
        fun onEvent(unit: MediationUnit, status: Int)
    }
}
