/*
 * Each dispatch posts one call to the main thread. A null callback posts nothing, an unknown code
 * does nothing, and arg is read only for show failures.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.basement.CASHandler

/** Tells the app's callback on the main thread: 1 completed, 2 closed, 3 show failed. */
internal class ContentEventReporter(private val callback: AdCallback?) {
    fun dispatch(code: Int, arg: Any) {
        val target = callback ?: return
        CASHandler.main {
            when (code) {
                1 -> target.onComplete()
                2 -> target.onClosed()
                3 -> target.onShowFailed(arg.toString())
            }
        }
    }
}
