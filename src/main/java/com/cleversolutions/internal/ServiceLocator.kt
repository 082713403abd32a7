/*
 * Process-wide lookups: the shared ContextService, and managers held weakly so they can be
 * collected. SdkManagers instead holds strong references.
 */
package com.cleversolutions.internal

import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

internal object ServiceLocator {
    var contextService = ContextService(null)
    val managers = HashMap<String, WeakReference<MediationManagerImpl>>()
    var lastManager: WeakReference<MediationManagerImpl>? = null

    fun register(manager: MediationManagerImpl) {
        lastManager = WeakReference(manager)
    }
}

/** The managers that completed initialization. */
internal object SdkManagers {
    val managers = ArrayList<MediationManagerImpl>()

    fun add(manager: MediationManagerImpl) {
        // Adding the same manager twice keeps a single entry.
        if (manager !in managers) managers.add(manager)
    }
}
