/*
 * Turns a network name into a MediationAdapter by reflection and records whether the name was
 * empty or the class could not be loaded. Two lookup tables map network display names to short
 * codes and to the adapter class names used here.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.mediation.MediationAdapter
import java.util.Locale

class AdapterLoadResult private constructor(
    val isEmpty: Boolean,
    val isFailed: Boolean,
    val adapter: MediationAdapter?
) {
    companion object {
        fun createResult(name: String): AdapterLoadResult {
            // An empty name sets both isEmpty and isFailed to true and gives no adapter.
            if (name.isEmpty())
                return AdapterLoadResult(true, true, null)
            var failed = false
            var resultAdapter: MediationAdapter? = null
            try {
                resultAdapter = createAdapter(name)
            } catch (error: NoClassDefFoundError) {
                failed = true
            } catch (error: ClassNotFoundException) {
                failed = true
            } catch (error: Throwable) {
                if (AdapterRegistry.isDebug)
                    Log.d("CAS", "Create [$name]: $error")
            }
            return AdapterLoadResult(false, failed, resultAdapter)
        }

        @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
        private fun createAdapter(name: String): MediationAdapter? {
            val namePackage = "com.cleversolutions.adapters."
            // Only the first letter is upper-cased, so "unityAds" becomes
            // com.cleversolutions.adapters.UnityAdsAdapter.
            val adapterName = namePackage + name.capitalize(Locale.ENGLISH) + "Adapter"
            val adapterClass = Class.forName(adapterName)
            // This needs an accessible no-argument constructor; a class that is not a
            // MediationAdapter yields null instead of an exception.
            return adapterClass.newInstance() as? MediationAdapter
        }

        /**
         * Adapter network short code.
         */
        fun toShortCode(name: String): String = when (name) {
            "AppLovin" -> "AL"
            "IronSource" -> "IS"
            "Yandex" -> "Ya"
            "Facebook" -> "FB"
            "Unity" -> "U"
            "Chartboost" -> "CB"
            "Vungle" -> "V"
            "myTarget" -> "MT"
            "Pangle" -> "Pa"
            "AdMob" -> "AM"
            "AdColony" -> "AC"
            "Fyber" -> "F"
            "Mintegral" -> "MB"
            "Kidoz" -> "K"
            "Tapjoy" -> "TJ"
            "InMobi" -> "IM"
            "HyprMX" -> "HMX"
            "PSVTarget" -> "P"
            "SuperAwesome" -> "SuA"
            else -> ""
        }

        /**
         * Internal adapter class name.
         */
        fun toAdapterName(name: String): String? = when (name) {
            "Yandex" -> "YandexAds"
            "MAX" -> null
            "AdMob" -> "GoogleAds"
            "Fyber", "FairBid" -> "DigitalTurbine"
            "Unity" -> "UnityAds"
            "Facebook" -> "AudienceNetwork"
            "PSVTarget" -> "CrossPromo"
            else -> name
        }
    }
}
