/*
 * Maps an error code to a readable message.
 */
package com.cleversolutions.internal

object AdErrors {
    fun getMessage(code: Int): String = when (code) {
        0 -> "Internal error or no Activity to present ads"
        2 -> "No internet connection detected"
        3 -> "Initialization is not completed or no networks available"
        1001 -> "No Fill"
        1002 -> "Ad type is disabled"
        2001 -> "Interval between Interstitial Ad impressions has not yet passed"
        2002 -> "Another fullscreen Ad is already showing"
        2003 -> "Application is paused"
        else -> "Error with code $code"
    }
}
