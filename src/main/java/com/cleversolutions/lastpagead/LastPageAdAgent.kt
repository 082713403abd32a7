/*
 * Serves the app's own Last Page content as an ad. The load succeeds at once with no network call,
 * and the show opens a dialog with the content's headline and text. However the dialog is closed,
 * its dismissal reports onAdClosed.
 */
package com.cleversolutions.lastpagead

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.ProviderConfig
import com.cleversolutions.internal.mediation.BiddingManager

/** Shows the app's own Last Page content in a dialog whose button opens its destination. */
internal class LastPageAdAgent(
    private val content: LastPageAdContent,
    manager: BiddingManager
) : MediationAgent(ProviderConfig("LastPage")) {
    init {
        setManager(manager)
    }

    override fun requestAd() = onRequestSuccess()

    override fun showAd(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(content.headline)
            .setMessage(content.adText)
            .setPositiveButton("Open") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL)))
            }
            .setOnDismissListener { onAdClosed() }
            .show()
    }
}
