package com.NortaRel.ai.stub

import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.AuthResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AuthStubTest {
    private val email = "t-${UUID.randomUUID()}@example.test"

    @Before
    fun startStub() {
        StubServer.url
    }

    private fun repo() = AuthRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun registerThenLogin() = runBlocking {
        val repo = repo()
        val registered = repo.register(email, "secret-pass-1", "Tester")
        assertTrue("register: $registered", registered is AuthResult.Success)
        assertTrue(repo.isLoggedIn)
        val id = (registered as AuthResult.Success).user.id

        repo.logout()
        assertFalse(repo.isLoggedIn)

        val loggedIn = repo.login(email, "secret-pass-1")
        assertTrue("login: $loggedIn", loggedIn is AuthResult.Success)
        assertEquals(id, (loggedIn as AuthResult.Success).user.id)
        assertEquals(email, repo.email)
        assertTrue(!repo.accessToken.isNullOrBlank())
    }

    @Test
    fun wrongPasswordGivesTheWrongPasswordMessage() = runBlocking {
        val repo = repo()
        assertTrue(repo.register(email, "secret-pass-1", "Tester") is AuthResult.Success)
        repo.logout()

        val result = repo.login(email, "not-the-password")
        assertEquals(AuthResult.Error("Неверный email или пароль"), result)
        assertFalse(repo.isLoggedIn)
    }
}
