/*
 * Holds a detected client country with its source and time. Unless passed in, regionMode comes
 * from regionModeForCountry, both flows follow regionMode (Russia or International), and a Manual
 * source sets userOverride.
 */
package com.NortaRel.ai.data.model

data class ClientRegion(
    val countryCode: String,
    val source: RegionSource,
    val isRussia: Boolean,
    val detectedAt: String,
    val regionMode: RegionMode = regionModeForCountry(countryCode),
    val registrationFlow: RegistrationFlow = if (regionMode == RegionMode.Russia) RegistrationFlow.Russia else RegistrationFlow.International,
    val paymentFlow: PaymentFlow = if (regionMode == RegionMode.Russia) PaymentFlow.Russia else PaymentFlow.International,
    val userOverride: Boolean = source == RegionSource.Manual
)
