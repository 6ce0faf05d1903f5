/*
 * Only "RU", in any letter case, gives Russia; any other input, including empty, gives
 * International.
 */
package com.NortaRel.ai.data.model

fun regionModeForCountry(countryCode: String): RegionMode =
    if (countryCode.equals("RU", ignoreCase = true)) RegionMode.Russia
    else RegionMode.International
