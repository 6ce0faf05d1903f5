package com.NortaRel.ai.jobs.narration

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J9: narration with the server's voices, streamed paragraph by paragraph from the stub. */
@RunWith(RobolectricTestRunner::class)
class CloudNarrationTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun withCreditsTheBookIsUploadedAndItsParagraphsStreamed() {
        val token = app.cloudReader("j9")
        app.onNodeWithContentDescription("Play").performClick()
        app.waitUntil(90_000) { app.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }

        // The book was registered and its file uploaded; the job's first paragraph was prepared and
        // can be streamed (the URL the player was given), and the credits paid for it.
        val bookId = stubBookId(token)
        assertTrue(JSONObject(stubGet("/api/books/$bookId/status", token).second).optBoolean("hasFile"))
        val jobId = stubJobId(token, bookId)
        val (code, audio) = stubGet("/api/stream/$jobId/0?token=$token", token)
        assertEquals(200, code)
        assertTrue(audio.startsWith("RIFF"))
        assertTrue(JSONObject(stubGet("/api/wallet", token).second).getDouble("balanceCredits") < 1000.0)
    }

    @Test
    fun withoutCreditsTheInsufficientBalanceStateShows() {
        signIn("j9-poor-${System.nanoTime()}@test.local")
        bindablePlaybackService()
        app.openBookWithPlayer()
        app.chooseProvider("Устройство", "ElevenLabs")
        app.onNodeWithContentDescription("Play").performClick()
        app.waitUntil(60_000) { app.onAllNodesWithText("Insufficient balance").fetchSemanticsNodes().isNotEmpty() }
        // The toast hides after its 4 s, though showing it stopped the narration.
        app.waitUntil(10_000) { app.onAllNodesWithText("Insufficient balance").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aGuestChoosingACloudProviderIsAskedToSignIn() {
        app.openBookWithPlayer()
        app.chooseProvider("Устройство", "ElevenLabs")
        app.waitUntil(10_000) { app.onAllNodesWithText("Sign in required").fetchSemanticsNodes().isNotEmpty() }
        // The provider stays the device's own.
        assertTrue(app.onAllNodesWithText("Устройство").fetchSemanticsNodes().isNotEmpty())
    }
}
