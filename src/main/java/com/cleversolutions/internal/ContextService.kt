/*
 * Holds the application Context, which may be absent, and holds the resumed Activity weakly so a
 * closed Activity can still be collected.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.Context

class ContextService(val contextOrNull: Context?) {
    val context: Context
        get() = contextOrNull ?: throw IllegalStateException("No application context: build a manager first")

    /** The resumed Activity, kept by ApplicationState. */
    var activityOrNull by WeakReferenceDelegate<Activity>(null)
}
