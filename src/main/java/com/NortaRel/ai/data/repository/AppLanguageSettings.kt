/*
 * Stores the app language in a private SharedPreferences file and separates a manual user choice
 * from automatic choices based on region or system locale. The automatic paths, applyInitialRegion
 * and applyFallback, write only when no language tag is saved yet and no user choice exists, so
 * the first stored value stays and only saveUserSelection replaces it. Every write goes through
 * save, which also copies the tag to the legacy key and records its source, country and time.
 */
package com.NortaRel.ai.data.repository

import android.content.Context
import com.NortaRel.ai.data.model.ClientRegion
import com.NortaRel.ai.data.model.CountryToLanguageResolver
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale

class AppLanguageSettings(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Lookup order is the new key, then the legacy key, then "en"; with only the legacy key
     * holding "de", the result is "de".
     */
    fun currentLanguageTag(): String =
        prefs.getString(KEY_LANGUAGE_TAG, null)
            ?: prefs.getString(LEGACY_LANGUAGE_CODE, null)
            ?: "en"

    /**
     * A value stored only under the legacy key counts as a user choice, so the automatic paths
     * will not overwrite it.
     */
    fun isUserSelected(): Boolean =
        prefs.getBoolean(KEY_USER_SELECTED, false) ||
            (!prefs.contains(KEY_LANGUAGE_TAG) && prefs.contains(LEGACY_LANGUAGE_CODE))

    fun saveUserSelection(languageTag: String) {
        // A manual choice has no country of its own, so the stored detected country is passed back
        // in to keep it from being blanked.
        save(languageTag, "manual", userSelected = true, countryCode = detectedCountryCode())
    }

    fun applyInitialRegion(
        region: ClientRegion,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag(),
    ): String {
        // Any saved tag, even an automatic one, stops a region from replacing it.
        if (isUserSelected() || prefs.contains(KEY_LANGUAGE_TAG)) return currentLanguageTag()
        val resolved = CountryToLanguageResolver.resolve(region.countryCode, systemLanguageTag)
        // The source string records which region detection produced the tag, as "region:" plus its
        // wire name.
        save(resolved, "region:${region.source.wireName}", userSelected = false, countryCode = region.countryCode)
        return resolved
    }

    fun applyFallback(systemLanguageTag: String = Locale.getDefault().toLanguageTag()): String {
        if (isUserSelected() || prefs.contains(KEY_LANGUAGE_TAG)) return currentLanguageTag()
        // A locale the resolver cannot normalize resolves to "en".
        val resolved = CountryToLanguageResolver.normalizeLanguage(systemLanguageTag) ?: "en"
        save(resolved, "fallback", userSelected = false, countryCode = detectedCountryCode())
        return resolved
    }

    fun websiteUrl(path: String): String = buildWebsiteUrl(currentLanguageTag(), path)

    private fun save(
        languageTag: String,
        selectionSource: String,
        userSelected: Boolean,
        countryCode: String?,
    ) {
        // A null country is stored as an empty string, which detectedCountryCode reads back as
        // null; apply writes asynchronously.
        prefs.edit()
            .putString(KEY_LANGUAGE_TAG, languageTag)
            .putString(LEGACY_LANGUAGE_CODE, languageTag)
            .putString(KEY_SELECTION_SOURCE, selectionSource)
            .putBoolean(KEY_USER_SELECTED, userSelected)
            .putString(KEY_DETECTED_COUNTRY, countryCode ?: "")
            .putString(KEY_DETECTED_AT, Instant.now().toString())
            .apply()
    }

    private fun detectedCountryCode(): String? =
        prefs.getString(KEY_DETECTED_COUNTRY, null)?.takeIf { it.isNotBlank() }

    companion object {
        const val PREFS_NAME = "app_prefs"

        fun buildWebsiteUrl(languageTag: String, path: String): String {
            // Only paths starting with "/" are kept: "/books" passes and is encoded as "%2Fbooks",
            // while "books" becomes "/".
            val safePath = if (path.startsWith("/")) path else "/"
            val encodedCulture = URLEncoder.encode(languageTag, "UTF-8")
            val encodedReturn = URLEncoder.encode(safePath, "UTF-8")
            return "https://app.example/culture/set?culture=$encodedCulture&returnUrl=$encodedReturn"
        }

        private const val KEY_LANGUAGE_TAG = "languageTag"
        private const val LEGACY_LANGUAGE_CODE = "app_language_code"
        private const val KEY_SELECTION_SOURCE = "selectionSource"
        private const val KEY_USER_SELECTED = "userSelected"
        private const val KEY_DETECTED_COUNTRY = "detectedCountryCode"
        private const val KEY_DETECTED_AT = "detectedAt"
    }
}
