/*
 * Loads ads for one banner size and puts the best agent into the banner that asked, reporting to
 * that banner's listener. loadBanner records the banner and listener before requestAd starts the
 * round, so cancelRequest, which shows the agent takeBestAgent returns, and onLoadFailed, which
 * reports the error code's message, find them set. Both hand their work to the main thread.
 * takeOver moves the banner and listener over from another banner controller.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.BannerInternal
import com.cleversolutions.internal.WeakReferenceDelegate
import com.cleversolutions.internal.content.ContentCallback

/** Loads ads of one banner size and puts the won agent's View into the banner. */
internal class BannerRequestController(
    adType: AdType,
    remoteData: AdsInternalConfig,
    providerIndexes: IntArray,
    floors: FloatArray,
    private var size: AdSize?
) : AdRequestController(adType, remoteData, providerIndexes, floors, size) {
    /**
     * Read through WeakReferenceDelegate and nullable; while it is null, cancelRequest shows
     * nothing.
     */
    private var banner by WeakReferenceDelegate<BannerInternal>(null)
    private var listener: ContentCallback? = null

    fun loadBanner(banner: BannerInternal, listener: ContentCallback?) {
        this.banner = banner
        this.listener = listener
        clearPendingState()
        requestAd()
    }

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    override fun getAdSize(): AdSize? = size

    override fun cancelRequest() {
        super.cancelRequest()
        val target = banner ?: return
        val agent = takeBestAgent(true) ?: return
        // Copied before posting, so the block reports to the listener set at this moment even if
        // loadBanner replaces it meanwhile.
        val callback = listener
        CASHandler.main {
            target.show(agent)
            callback?.onAdLoaded()
        }
    }

    override fun onLoadFailed(code: Int) {
        super.onLoadFailed(code)
        val callback = listener ?: return
        CASHandler.main { callback.onAdFailed(AdErrors.getMessage(code)) }
    }

    override fun takeOver(controller: AdRequestController) {
        if (controller is BannerRequestController) {
            banner = controller.banner
            listener = controller.listener
        }
        super.takeOver(controller)
    }
}
