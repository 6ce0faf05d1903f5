package com.NortaRel.ai.stub

import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.AuthResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import java.util.UUID

/** A fresh account on the stub, made through AuthRepository.register; returns (email, token). */
internal fun newStubAccount(): Pair<String, String> {
    StubServer.url
    val email = "t-${UUID.randomUUID()}@example.test"
    val repo = AuthRepository(ApplicationProvider.getApplicationContext())
    val result = runBlocking { repo.register(email, "secret-pass-1", "Tester") }
    assertTrue("register: $result", result is AuthResult.Success)
    return email to repo.accessToken!!
}
