/*
 * Thin logging helpers: error logs with the throwable text appended, and plain text joining.
 */
package com.cleversolutions.ads.bidding

import android.util.Log

object ErrorReporter {
    fun report(error: Throwable, message: String, tag: String, cause: Throwable?) {
        Log.e(tag, message + error, cause)
    }
}

object LogMessage {
    fun begin(text: String, separator: String): String = text + separator
}
