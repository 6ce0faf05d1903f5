package com.NortaRel.ai.jobs.account

import android.content.Context
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.AppLanguageSettings
import com.NortaRel.ai.data.repository.RegionRepository
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J20: on the first launch the app language follows the detected region; with nothing detected it
 * is the default; a language the user picked before is kept.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class FirstLaunchLanguageJobTest {
    init { StubServer.url }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val languages = AppLanguageSettings(context)

    val app = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(beforeStart { method ->
        // MainActivity caps detection at 1.5 s of the test clock, which runs ahead of real time:
        // load the HTTP client's classes first, so the first detection is not slowed by them.
        AiServerRepository.client.newCall(Request.Builder().url(StubServer.url + "/api/wallet").build()).execute().close()
        if (method != "nothingDetectedGivesTheDefault") {
            shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso("de")
        }
        if (method == "aSavedChoiceIsNeverOverridden") languages.saveUserSelection("fr")
    }).around(app)

    @Test
    fun aGermanSimGivesGermanStrings() {
        app.closeRegionDialog()
        app.waitForText("Startseite")
        assertEquals("de", languages.currentLanguageTag())
        assertFalse(languages.isUserSelected())
    }

    /** A German system without a country and no SIM: no country is found, the default "US" gives English. */
    @Test
    @Config(qualifiers = "+de")
    fun nothingDetectedGivesTheDefault() {
        app.closeRegionDialog()
        app.waitUntil(15_000) { RegionRepository(context).getSavedRegion()?.countryCode == "US" }
        app.waitUntil(15_000) { languages.currentLanguageTag() == "en" }
        app.waitForText("Home")
    }

    @Test
    fun aSavedChoiceIsNeverOverridden() {
        app.closeRegionDialog()
        app.waitUntil(15_000) { RegionRepository(context).getSavedRegion()?.countryCode == "DE" }
        app.waitForText("Accueil")
        assertEquals("fr", languages.currentLanguageTag())
    }
}
