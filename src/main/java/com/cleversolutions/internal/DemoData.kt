/*
 * Switches a whole settings object to test mode, skipping null provider slots.
 */
package com.cleversolutions.internal

object DemoData {
    /** Marks every provider as a test provider; its network shows test ads. */
    fun apply(config: AdsInternalConfig) {
        config.providers.forEach { it?.isTest = true }
    }
}
