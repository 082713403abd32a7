/*
 * Small shared helpers for price text, load timeouts, show failure logs and a reward timer.
 */
package com.cleversolutions.internal

import java.util.Locale

object InternalUtils {
    /**
     * Locale.US keeps a dot as the decimal separator, so 1.5 gives "1.5000".
     */
    fun formatPrice(price: Double): String = String.format(Locale.US, "%.4f", price)

    /** The load timeout; the retry back-off grows by a tenth of it per retry. */
    fun getTimeoutMillis(): Long = 30_000L
}

object ShowFailureReporter {
    fun report(type: String, reason: String) {
        android.util.Log.w("CAS", "$type show failed: $reason")
    }
}

object ShowTimer {
    var nextRewardContentTime = 0L
}
