/*
 * Callbacks an app gets about the outcome of one shown fullscreen ad.
 */
package com.cleversolutions.ads

interface AdCallback {
    fun onComplete()
    fun onClosed()
    fun onShowFailed(message: String)
}
