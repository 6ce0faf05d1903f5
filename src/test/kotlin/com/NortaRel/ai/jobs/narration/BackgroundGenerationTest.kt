/*
 * Drives the reader's background-generation dialog in MainActivity against StubServer, then checks
 * the outcome on the stub over HTTP. Each test prepares one kind of reader with the narration
 * helpers: a signed-in account with credits and ElevenLabs chosen, an account without credits, or
 * a guest. It opens the dialog by its content description, confirms with OK and waits for the
 * resulting message. The successful runs then look up the book and its job on the stub and request
 * every stream index, which proves the audio was stored under the job matching the dialog's
 * provider and voice.
 */
package com.NortaRel.ai.jobs.narration

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J13: the whole book's audio is generated in the background after a cost estimate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the dialog and the settings fit on it
class BackgroundGenerationTest {
    /**
     * Touching StubServer.url initializes the stub object before the rule launches the activity;
     * the value itself is not used.
     */
    init { StubServer.url }

    /**
     * Launches MainActivity for each test; the AppRule extensions such as cloudReader and
     * openBookWithPlayer are called on this value.
     */
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Passes once any node's text contains the given text as a substring, and fails after ms; the
     * 30 s default is raised where a whole run must finish.
     */
    private fun shows(text: String, ms: Long = 30_000) =
        app.waitUntil(ms) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theEstimateComesFromTheServerAndEveryParagraphIsPrefetched() {
        // A fresh account with 1000 credits, the book open and ElevenLabs chosen; the token is
        // kept for direct stub queries.
        val token = app.cloudReader("j13")
        app.onNodeWithContentDescription("Фоновая генерация").performClick()
        // The button's label contains a line break, so the exact-text match must include it.
        app.onNodeWithText("Рассчитать\nстоимость").performClick()
        shows("символов ≈")
        // "<characters> символов ≈ <credits> кредитов": the credits the stub estimates for them.
        val text = app.onAllNodesWithText("символов ≈", substring = true).fetchSemanticsNodes()[0]
            .config[SemanticsProperties.Text].joinToString("")
        // The leading number before the first space is the character count: a label starting "120
        // символов ≈" yields 120.
        val chars = text.substringBefore(" ").toInt()
        // The stub is asked for the same estimate with the parsed count, so the assertion holds
        // whatever rate the stub applies.
        val credits = JSONObject(StubServer.post("/api/audio/estimate",
            """{"provider":"elevenlabs","characters":$chars}""", token).second).getDouble("credits")
        assertEquals("$chars символов ≈ ${"%.2f".format(credits)} кредитов", text)

        app.onNodeWithText("OK").performClick()
        // Every paragraph is synthesized before this message appears, hence the two-minute limit.
        shows("Generation complete", 120_000)
        // The toast hides after its 3 s, though showing it reset the generation's state.
        app.waitUntil(10_000) { app.onAllNodesWithText("Generation complete").fetchSemanticsNodes().isEmpty() }
        // With default arguments this requests the default ElevenLabs settings, which returns the
        // job the generation filled.
        val jobId = stubJobId(token, stubBookId(token))
        // The range is inclusive: with four paragraphs it checks five indices, 0 through 4, and
        // each must answer 200.
        for (i in 0..PARAGRAPHS.size) assertEquals(200, stubGet("/api/stream/$jobId/$i?token=$token", token).first)

        // The book's preparation no longer stands as the narration's status: Play starts it.
        app.onNodeWithContentDescription("Play").performClick()
        app.waitUntil(30_000) { app.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theRunGoesToTheJobOfTheProviderAndVoiceChosenInTheDialog() {
        val token = app.cloudReader("j13-dialog")
        app.onNodeWithContentDescription("Фоновая генерация").performClick()
        // After cloudReader the player's own provider button also reads ElevenLabs, so the text
        // matches more than one node and the last one is taken.
        app.onAllNodesWithText("ElevenLabs").onLast().performClick()
        app.onAllNodesWithText("Yandex").onFirst().performClick()
        app.onNodeWithText("OK").performClick()
        shows("Generation complete", 120_000)
        // SpeechKit's default voice: its job holds the audio, the player's ElevenLabs job none.
        val bookId = stubBookId(token)
        // Audio can only be found if this lookup uses the same provider and voice the dialog ran
        // with.
        val jobId = stubJobId(token, bookId, voiceId = "ermil", provider = "speechkit")
        for (i in 0..PARAGRAPHS.size) assertEquals(200, stubGet("/api/stream/$jobId/$i?token=$token", token).first)
        // Index 1 of the default ElevenLabs job answers 404, showing that the run wrote only to
        // the SpeechKit job.
        assertEquals(404, stubGet("/api/stream/${stubJobId(token, bookId)}/1?token=$token", token).first)
    }

    @Test
    fun anUnpaidRunStopsWithTheBalanceMessage() {
        // The nanoTime suffix makes a new account on each run; no credits are given to it.
        signIn("j13-poor-${System.nanoTime()}@test.local")
        app.openBookWithPlayer()
        app.chooseProvider("Устройство", "ElevenLabs")
        app.onNodeWithContentDescription("Фоновая генерация").performClick()
        app.onNodeWithText("OK").performClick()
        shows("Недостаточно средств на балансе", 60_000)
    }

    @Test
    fun aGuestIsAskedToSignIn() {
        // Without signIn the app runs as a guest, so OK leads to the sign-in prompt rather than a
        // run.
        app.openBookWithPlayer()
        app.onNodeWithContentDescription("Фоновая генерация").performClick()
        app.onNodeWithText("OK").performClick()
        shows("Sign in required")
    }
}
