/*
 * Drives the login and registration screens of the running app under Robolectric. One test
 * registers through the stub's registration options and checks the website link's intent. It then
 * logs out, fails once with a wrong password, and logs in. The other test makes every HTTP client
 * built after its start unreachable and checks the built-in fallback options and link. The form
 * strings are Russian and the options' strings English, as asserted.
 */
package com.NortaRel.ai.jobs.account

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.data.repository.AiServerRepository
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** J16: log in or register by email from Home's Account button, international region (US). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class LoginJobTest {
    init { StubServer.url }

    @get:Rule val app = mainActivityRule()

    /**
     * Each test starts here: close the region dialog, open Account, and wait for the login form's
     * title.
     */
    private fun openLogin() {
        app.closeRegionDialog()
        app.onNodeWithContentDescription("Account").performClick()
        app.waitForText("Вход")
    }

    @Test
    fun registerByEmailThenLogInWithTheStubsOptions() {
        val email = newEmail("j16")
        openLogin()
        app.onNodeWithText("Регистрация").performClick()
        // The stub's international options: its Google entry says why it is off; no Apple (fallback only).
        app.waitForText("Недоступно на локальном сервере")
        // An empty node list means no "Apple" entry is shown.
        assertTrue(app.onAllNodesWithText("Apple").fetchSemanticsNodes().isEmpty())

        app.onNodeWithText("Register on the website").performClick()
        // Robolectric records started activities; nextStartedActivity returns the browser intent
        // the click fired.
        val browser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The link points at the stub's own URL, so it came from the loaded options.
        assertEquals(StubServer.url + "/register", browser.dataString)

        app.onNodeWithText("Continue with email").performClick()
        val register = app.onNodeWithText("Зарегистрироваться")
        // The button stays disabled until both email and password are filled in.
        register.assertIsNotEnabled()
        app.onNodeWithText("Email").performTextInput(email)
        register.assertIsNotEnabled() // no password yet
        app.onNodeWithText("Пароль").performTextInput("secret12")
        app.onNodeWithText("Имя").performTextInput("Mira Lind")
        // assertIsEnabled returns the same node, so the click follows in one chain.
        register.assertIsEnabled().performClick()
        app.waitForText("Mira Lind")
        app.onNodeWithText(email).assertExists()

        app.onNodeWithText("Выйти").performClick()
        openLogin()
        app.onNodeWithText("Email").performTextInput(email)
        app.onNodeWithText("Пароль").performTextInput("wrong-pass")
        app.onNodeWithText("Войти").performClick()
        app.waitForText("Неверный email или пароль")

        // performTextInput adds to the field's text, so the wrong password is cleared first.
        app.onNodeWithText("Пароль").performTextClearance()
        app.onNodeWithText("Пароль").performTextInput("secret12")
        app.onNodeWithText("Войти").performClick()
        app.waitForText("Mira Lind")
        app.onNodeWithText("Balance").assertExists()
    }

    @Test
    fun optionsThatCannotBeLoadedGiveTheBuiltInOnes() {
        // Touching client here builds the shared client before the proxy selector changes.
        AiServerRepository.client // built before: the app's shared client stays as it is
        // Clients built from now on reach nothing: their connections go to a closed port.
        val closedPort = ServerSocket(0).use { it.localPort }
        // ProxySelector's default is global to the JVM. It is saved here and restored in finally,
        // so other tests keep direct connections.
        val previous = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closedPort)))
            // Left empty: a failed connection is reported to the caller, and nothing else is done.
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try {
            openLogin()
            app.onNodeWithText("Регистрация").performClick()
            app.waitForText("Could not load the registration options")
        } finally {
            ProxySelector.setDefault(previous)
        }
        app.onNodeWithText("Retry").assertExists()
        app.onNodeWithText("Apple").assertExists()
        app.onNodeWithText("Register on the website").performClick()
        // The fallback's website link is a fixed address, unlike the stub's /register in the other
        // test.
        assertEquals("https://samplereader.example/register", shadowOf(app.activity).nextStartedActivity.dataString)
    }
}
