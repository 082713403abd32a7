/*
 * Counts started activities to tell when the whole app went to the background, and keeps the
 * resumed Activity weakly in application. A return fires on the first resume after the count
 * reached zero, so moving between the app's own activities never counts as one.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Follows the application's activities; tells the app return handler when the app comes back. */
object ApplicationState : Application.ActivityLifecycleCallbacks {
    var application = ContextService(null)
    var isPaused = false
    private var started = 0
    private var returning = false

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityResumed(activity: Activity) {
        application.activityOrNull = activity
        isPaused = false
        if (returning) {
            returning = false
            AppReturnAdsHandler.current?.onAppReturn(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        isPaused = true
        // Cleared only when the paused Activity is the stored one, so a newer resumed Activity is
        // not wiped.
        if (application.activityOrNull === activity) application.activityOrNull = null
    }

    override fun onActivityStopped(activity: Activity) {
        // Example: A starts (1), B starts (2), A stops (1), so no return. Pressing Home stops B
        // (0), so the next resume is a return. The count is held at 0 so it never goes negative.
        if (--started <= 0) {
            started = 0
            returning = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
