package com.NortaRel.ai.jobs.account

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.BuildConfig
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.RegionRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * J17: with a Russian SIM the region is Russia; logging in goes to SetskoPay, the account-link grant
 * from the bridge outbox is redeemed and the global session is saved.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class RussiaLoginJobTest {
    init { StubServer.url }

    private val context: Context = ApplicationProvider.getApplicationContext()
    val app = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(beforeStart {
        shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso("ru")
    }).around(app)

    @Test
    fun setskoPayLoginLinksTheGlobalAccount() {
        assertTrue(BuildConfig.SETSKOPAY_ENABLED)
        val email = newEmail("j17")
        registerOnStub(email, "secret12", "Ivan Petrov")

        app.closeRegionDialog()
        app.waitUntil(15_000) { RegionRepository(context).getSavedRegion()?.regionMode == RegionMode.Russia }
        app.waitForDescription("Аккаунт") // the language followed the region
        app.onNodeWithContentDescription("Аккаунт").performClick()
        app.waitForText("Вход")
        app.onNodeWithText("Email").performTextInput(email)
        app.onNodeWithText("Пароль").performTextInput("secret12")
        app.onNodeWithText("Войти").performClick()
        app.waitForText("Ivan Petrov") // the Account screen, from the redeemed global session

        val auth = AuthRepository(context)
        val sessions = auth.dualSessionState()
        assertTrue(sessions.hasRussianSession && sessions.hasGlobalSession)
        assertEquals("Ivan Petrov", sessions.global!!.displayName)
        // The grant came from the outbox and was used: the outbox holds it no more.
        val (code, body) = stubGet("/api/mobile/bridge/outbox", auth.russianAccessToken)
        assertEquals(200, code)
        assertEquals(0, JSONObject(body).getJSONArray("events").length())
        // The global token is live on the book server.
        assertEquals(200, stubGet("/api/wallet", auth.accessToken).first)
    }
}
