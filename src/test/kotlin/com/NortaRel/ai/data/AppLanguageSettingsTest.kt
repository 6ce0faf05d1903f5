/*
 * Tests how AppLanguageSettings picks and keeps the app language in shared preferences, and how
 * CountryToLanguageResolver maps countries to languages. A region-derived or fallback language is
 * stored once and then returned by later calls. A user selection, whether saved now or under the
 * older key, wins over both.
 */
package com.NortaRel.ai.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.data.model.ClientRegion
import com.NortaRel.ai.data.model.CountryToLanguageResolver
import com.NortaRel.ai.data.model.RegionSource
import com.NortaRel.ai.data.repository.AppLanguageSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's language as MainActivity sets it: from the detected region once, or a fallback, unless the user chose. */
@RunWith(RobolectricTestRunner::class)
class AppLanguageSettingsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a SIM-sourced region for a country code with a fixed timestamp; the flag is true only
     * for RU.
     */
    private fun region(country: String) = ClientRegion(country, RegionSource.Sim, country == "RU", "2025-01-01T00:00:00Z")

    @Test
    fun firstLaunchTakesTheRegionsLanguageOnlyOnce() {
        val settings = AppLanguageSettings(context)

        // AT resolves to de although the system language is en-US. A fresh instance reading the
        // same preferences returns it too, which shows it is persisted.
        assertEquals("de", settings.applyInitialRegion(region("AT"), systemLanguageTag = "en-US"))
        assertEquals("de", AppLanguageSettings(context).currentLanguageTag())
        assertFalse(settings.isUserSelected())
        // A later detection or fallback does not change it.
        assertEquals("de", settings.applyInitialRegion(region("RU"), systemLanguageTag = "ru-RU"))
        assertEquals("de", settings.applyFallback("fr-FR"))
    }

    @Test
    fun fallbackTakesASupportedSystemLanguageElseEnglish() {
        assertEquals("fr", AppLanguageSettings(context).applyFallback("fr-CA"))

        // The first fallback stored fr, which later calls would keep. Clearing the preferences
        // lets pt-BR, an unsupported language, fall through to en.
        context.getSharedPreferences(AppLanguageSettings.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("en", AppLanguageSettings(context).applyFallback("pt-BR"))
    }

    @Test
    fun theUsersChoiceIsKept() {
        AppLanguageSettings(context).saveUserSelection("he")

        val settings = AppLanguageSettings(context)
        assertTrue(settings.isUserSelected())
        // No system language is passed here, so the default argument is used; the stored choice
        // wins anyway.
        assertEquals("he", settings.applyInitialRegion(region("RU")))
        assertEquals("he", settings.applyFallback("fr-FR"))
        assertEquals("he", settings.currentLanguageTag())
    }

    @Test
    fun aLanguageSavedOnlyUnderTheLegacyKeyCountsAsTheUsersChoice() {
        // Only the older app_language_code key is written. That alone makes isUserSelected true
        // and overrides the region.
        context.getSharedPreferences(AppLanguageSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("app_language_code", "bg").commit()

        val settings = AppLanguageSettings(context)
        assertTrue(settings.isUserSelected())
        assertEquals("bg", settings.applyInitialRegion(region("RU")))
    }

    @Test
    fun countriesMapToLanguagesAndArabicAndHebrewAreRightToLeft() {
        // A leading space and lower case still resolve. BR gives en even under a pt-BR system
        // language, as pt is not a supported language.
        assertEquals("ru", CountryToLanguageResolver.resolve(" ru", "en-US"))
        assertEquals("ar", CountryToLanguageResolver.resolve("EG", "en-US"))
        assertEquals("he", CountryToLanguageResolver.resolve("IL", "en-US"))
        assertEquals("en", CountryToLanguageResolver.resolve("BR", "pt-BR"))
        // Multilingual countries and India follow a supported system language.
        assertEquals("fr", CountryToLanguageResolver.resolve("CH", "fr-CH"))
        assertEquals("en", CountryToLanguageResolver.resolve("CH", "pt-BR"))
        assertEquals("en", CountryToLanguageResolver.resolve("IN", "en-IN"))
        assertEquals("hi", CountryToLanguageResolver.resolve("IN", "pt-BR"))

        assertTrue(CountryToLanguageResolver.isRtl("ar"))
        assertTrue(CountryToLanguageResolver.isRtl("he"))
        assertFalse(CountryToLanguageResolver.isRtl("ru"))
    }
}
