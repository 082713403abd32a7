/*
 * Called when a manager's initialization ends; the configuration carries the error text and the
 * manager.
 */
package com.cleversolutions.ads

interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}

/** error is null when the manager initialized. */
class InitialConfiguration(val error: String?, val manager: MediationManager)
