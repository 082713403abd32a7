/*
 * Reports a banner's load outcome, with the error text on failure.
 */
package com.cleversolutions.internal.content

/** A banner's listener. */
interface ContentCallback {
    fun onAdLoaded()
    fun onAdFailed(error: String)
}
