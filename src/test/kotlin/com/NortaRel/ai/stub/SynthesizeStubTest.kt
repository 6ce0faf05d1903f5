package com.NortaRel.ai.stub

import com.NortaRel.ai.StubServer
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.InsufficientBalanceException
import com.NortaRel.ai.data.repository.synthesize
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SynthesizeStubTest {

    private fun synth(token: String) = runBlocking {
        AiServerRepository.synthesize(token, "Hello from the test.", "voice-1", "elevenlabs", "neutral", "en")
    }

    @Test
    fun withoutCreditsThrowsInsufficientBalance() {
        val (_, token) = newStubAccount()
        assertThrows(InsufficientBalanceException::class.java) { synth(token) }
    }

    @Test
    fun withCreditsGivesWavAudio() {
        val (email, token) = newStubAccount()
        StubServer.giveCredits(email, 100)
        val audio = synth(token)
        assertNotNull("synthesize returned null", audio)
        assertTrue("too short: ${audio!!.size}", audio.size > 1000)
        assertEquals("RIFF", String(audio, 0, 4, Charsets.US_ASCII))
        assertEquals("WAVE", String(audio, 8, 4, Charsets.US_ASCII))
    }
}
