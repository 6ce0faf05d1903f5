/*
 * Runs the account journey in the whole app under Robolectric, against the shared stub server. The
 * account and its credits are made on the stub before the UI is touched. The test then logs in
 * through the form, checks name, email and balance, leaves and re-enters Account, and logs out.
 * waitForText polls the composition for up to 15 seconds, since server answers arrive
 * asynchronously.
 */
package com.NortaRel.ai.jobs.account

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.data.repository.AuthRepository
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J18: Account shows the user and the wallet balance; logout clears the session and returns Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class AccountJobTest {
    /**
     * Read while the test instance is built, so StubServer is initialised before the rule starts
     * MainActivity.
     */
    init { StubServer.url }

    @get:Rule val app = mainActivityRule()

    @Test
    fun accountShowsTheBalanceAndLogoutReturnsHome() {
        // A random suffix keeps this account apart from those of other tests on the same stub.
        val email = newEmail("j18")
        registerOnStub(email, "secret12", "Olga Berg")
        // 25 credits are expected to show as "25.00".
        StubServer.giveCredits(email, 25)

        app.closeRegionDialog()
        app.onNodeWithContentDescription("Account").performClick() // logged out: the login form
        app.waitForText("Войти")
        app.onNodeWithText("Email").performTextInput(email)
        app.onNodeWithText("Пароль").performTextInput("secret12")
        app.onNodeWithText("Войти").performClick()
        app.waitForText("Olga Berg")
        app.onNodeWithText(email).assertExists()
        app.waitForText("25.00") // GET /api/wallet

        app.onNodeWithContentDescription("Back").performClick()
        app.waitForText("Home")
        app.onNodeWithContentDescription("Account").performClick() // logged in: straight to Account
        app.waitForText("Olga Berg")
        app.waitForText("25.00")

        app.onNodeWithText("Выйти").performClick()
        app.waitForText("Home")
        // A new AuthRepository on the activity shows that logout cleared the stored session, not
        // just the screen.
        assertFalse(AuthRepository(app.activity).isLoggedIn)
        app.onNodeWithContentDescription("Account").performClick()
        app.waitForText("Войти")
    }
}
