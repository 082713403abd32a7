/*
 * start remembers the builder's context, held weakly, when that context is an Activity. refresh
 * then shows a two-button dialog whose answer PrivacySettings stores.
 */
package com.cleversolutions.internal.consent

import android.app.Activity
import android.app.AlertDialog
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ApplicationState
import com.cleversolutions.internal.ManagerBuilder
import com.cleversolutions.internal.PrivacySettings
import com.cleversolutions.internal.WeakReferenceDelegate

/** Asks for consent on the current Activity when the settings ask for it and none is stored. */
object ConsentFlow {
    private var builderActivity by WeakReferenceDelegate<Activity>(null)

    fun start(builder: ManagerBuilder) {
        builderActivity = builder.context as? Activity
    }

    fun refresh() {
        // Checked first on the caller's thread to avoid posting when nothing is needed, then again
        // on the main thread, since an answer may arrive in between.
        if (!PrivacySettings.consentRequired || PrivacySettings.consent != null) return
        CASHandler.main {
            // The resumed Activity comes first, with the builder's Activity as fallback. With
            // neither, no dialog shows and a later refresh must ask again. Closing the dialog
            // without choosing also leaves consent null.
            val activity = ApplicationState.application.activityOrNull ?: builderActivity
            if (activity != null && PrivacySettings.consent == null) {
                AlertDialog.Builder(activity)
                    .setTitle("Personalized ads")
                    .setMessage("May ads be chosen from your data?")
                    .setPositiveButton("Allow") { _, _ -> PrivacySettings.setConsent(true) }
                    .setNegativeButton("Deny") { _, _ -> PrivacySettings.setConsent(false) }
                    .show()
            }
        }
    }
}
