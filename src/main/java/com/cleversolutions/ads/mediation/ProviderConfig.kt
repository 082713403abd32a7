package com.cleversolutions.ads.mediation

/** One provider of the remote settings; settings are the provider's own, read by its network. */
class ProviderConfig(
    var net: String = "",
    var lvl: Int = 0,
    var settings: Map<String, String> = emptyMap(),
    var isTest: Boolean = false
)
