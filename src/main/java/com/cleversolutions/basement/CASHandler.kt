/*
 * Work passed to post or selft runs in order on one HandlerThread, started when the object is
 * first used; main posts to the UI thread instead. Delayed posts return a CASJob that can drop the
 * task before it runs. Network state comes from the ConnectivityManager kept by
 * startNetworkMonitor.
 */
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/** The library's one background thread, and the main thread. */
object CASHandler {
    private val thread = HandlerThread("CASHandler").apply { start() }
    private val handler = Handler(thread.looper)
    private var connectivity: ConnectivityManager? = null

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun post(delayMillis: Long, task: Runnable): CASJob {
        handler.postDelayed(task, delayMillis)
        return CASJob(handler, task)
    }

    /** Runs the task now when on the library's thread, else posts it there. */
    fun selft(task: Runnable) {
        // Runs inline only when the caller is already on that thread, so the effect is visible on
        // return; from any other thread it runs later.
        if (validateOrPost(task)) task.run()
    }

    /** True when already on the library's thread; else posts the task and gives false. */
    fun validateOrPost(task: Runnable): Boolean {
        if (Looper.myLooper() == thread.looper) return true
        handler.post(task)
        return false
    }

    fun main(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }

    fun startNetworkMonitor(context: Context) {
        connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean = connectivity?.let { it.activeNetworkInfo?.isConnected == true } ?: true
}

class CASJob(private val handler: Handler, private val task: Runnable) {
    fun cancel() {
        // Removes only a task that is still pending; one already running finishes.
        handler.removeCallbacks(task)
    }
}
