/*
 * Collects a manager's options. build then binds the library to the Application once and
 * constructs the manager from this builder.
 */
package com.cleversolutions.internal

import android.app.Application
import android.content.Context
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.mediation.MediationManagerImpl

class ManagerBuilder(val context: Context) {
    var managerId = ""
    /** Bits of AdType.toFlag(). */
    var enabledFlags = 0
    var listener: InitializationListener? = null
    var demoKey: String? = null
    var sdkKey: String? = null
    var appKey: String? = null
    var contextService: ContextService? = null

    fun build(): MediationManager {
        val app = context.applicationContext as Application
        // This identity check keeps the lifecycle callbacks from being registered twice for one
        // Application, which would make ApplicationState count each start twice.
        if (ApplicationState.application.contextOrNull !== app) {
            val service = ContextService(app)
            ServiceLocator.contextService = service
            ApplicationState.application = service
            app.registerActivityLifecycleCallbacks(ApplicationState)
        }
        return MediationManagerImpl(this)
    }
}
