/*
 * Picks an app language code for a country. For a few countries it falls back to the device
 * locale's language, but only when normalizeLanguage maps that tag onto the supported set. isRtl
 * flags the two right-to-left codes that resolve can return.
 */
package com.NortaRel.ai.data.model

import java.util.Locale

object CountryToLanguageResolver {
    private val supported = setOf("en", "ru", "de", "fr", "es", "it", "bg", "zh-Hans", "ja", "hi", "ar", "he")
    private val multilingual = setOf("CH", "BE", "LU", "CA", "SG")
    private val arabicCountries = setOf("AE", "SA", "EG", "JO", "LB", "SY", "IQ", "KW", "QA", "BH", "OM", "YE", "PS", "MA", "DZ", "TN", "LY", "SD", "MR")
    private val spanishCountries = setOf("ES", "MX", "AR", "CL", "CO", "PE", "VE", "EC", "BO", "PY", "UY", "GT", "HN", "SV", "NI", "CR", "PA", "DO", "CU", "PR")

    /**
     * The country is trimmed and uppercased with Locale.US, so "ch" matches "CH". A null or
     * unknown country falls through to "en".
     */
    fun resolve(countryCode: String?, systemLanguageTag: String? = Locale.getDefault().toLanguageTag()): String {
        val system = normalizeLanguage(systemLanguageTag)
        val upper = countryCode?.trim()?.uppercase(Locale.US)
        return when {
            // Example: resolve("ch", "fr-CH") normalizes the system tag to "fr" and returns "fr".
            // With "pt-BR" the tag normalizes to null, so the result is "en".
            upper in multilingual -> system ?: "en"
            upper == "RU" -> "ru"
            upper in setOf("DE", "AT", "LI") -> "de"
            upper in setOf("FR", "MC") -> "fr"
            upper in spanishCountries -> "es"
            upper in setOf("IT", "SM", "VA") -> "it"
            upper == "BG" -> "bg"
            upper == "CN" -> "zh-Hans"
            upper == "JP" -> "ja"
            upper == "IL" -> "he"
            // The system language wins here too, so an "en-IN" device gets "en" and "hi" is only
            // the fallback.
            upper == "IN" -> system ?: "hi"
            upper in arabicCountries -> "ar"
            else -> "en"
        }
    }

    fun normalizeLanguage(languageTag: String?): String? {
        if (languageTag.isNullOrBlank()) return null
        val raw = languageTag.trim()
        // Chinese tags are mapped by hand. Other ones such as "zh-TW" reduce to "zh", which is not
        // in supported, so they return null.
        if (raw.equals("zh", true) || raw.equals("zh-cn", true) || raw.equals("zh-hans", true)) return "zh-Hans"
        val locale = Locale.forLanguageTag(raw)
        val language = locale.language
        // An exact match on the whole tag is tried first, then the bare language, so "de-AT"
        // yields "de".
        return supported.firstOrNull { it.equals(raw, true) }
            ?: supported.firstOrNull { it.equals(language, true) }
    }

    fun isRtl(languageTag: String): Boolean = languageTag.equals("ar", true) || languageTag.equals("he", true)
}
