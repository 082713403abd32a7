/*
 * Every bidder and agent is a MediationUnit. Writing status pushes the new value to the owning
 * manager, and that is how load and bid results travel upward.
 */
package com.cleversolutions.ads.mediation

/** Owner of units: a unit reports each status change, its load result among them, through it. */
interface MediationUnitManager {
    fun onUnitStatus(unit: MediationUnit, status: Int)
}

abstract class MediationUnit(val networkInfo: ProviderConfig) {
    open val network: String
        get() = networkInfo.net
    open var cpm = 0.0
    private var owner: MediationUnitManager? = null
    val manager: MediationUnitManager?
        get() = owner

    /** 0 idle, 1 loading, 2 ready, 3 failed. */
    var status = 0
        /**
         * Notifies on every write, even when the value is unchanged. With no owner set, only the
         * field changes.
         */
        protected set(value) {
            field = value
            owner?.onUnitStatus(this, value)
        }

    fun setManager(manager: MediationUnitManager?) {
        owner = manager
    }
}
