package com.NortaRel.ai.jobs.pdf

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.AppRule
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.pickBook
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * J15: a PDF's pages are narrated: the text-layer pages by the device voice, and, for a signed-in
 * account with credits, every page in the background, the image-only page through OCR.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen: on Robolectric's default 320dp width the player's last buttons get no room.
@Config(shadows = [HeldTts::class], qualifiers = "w411dp-h891dp")
class NarratePdfTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** GET on the stub: (status, body bytes). */
    private fun get(path: String, token: String? = null): Pair<Int, ByteArray> {
        val conn = URL(StubServer.url + path).openConnection() as HttpURLConnection
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        val code = conn.responseCode
        val body = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return code to body
    }

    /** The stub's speech of [text] as the app's narration asks for it (default voice, ElevenLabs, ru). */
    private fun speech(text: String, token: String): ByteArray {
        val conn = URL(StubServer.url + "/api/audio/synthesize").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        val body = JSONObject().put("text", text).put("voiceId", VOICE).put("provider", "elevenlabs").put("lang", "ru")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        check(conn.responseCode == 200) { "synthesize: ${conn.responseCode}" }
        return conn.inputStream.use { it.readBytes() }
    }

    /** The audio the stub keeps for [page] of the app's narration job of the book. */
    private fun pageAudio(token: String, page: Int): Pair<Int, ByteArray> {
        val books = JSONObject(String(get("/api/books/my", token).second)).getJSONArray("items")
        val bookId = books.getJSONObject(0).getString("id")
        val (code, job) = StubServer.post("/api/audio/jobs",
            JSONObject().put("bookId", bookId).put("voiceId", VOICE).put("provider", "elevenlabs").put("language", "ru").toString(), token)
        check(code == 200) { "job: $code $job" }
        return get("/api/stream/${JSONObject(job).getString("jobId")}/$page?token=$token")
    }

    private fun AppRule.narrateAllPages() {
        onNodeWithContentDescription("Settings").performClick()
        waitForText("Фоновая генерация")
        onNodeWithText("Фоновая генерация").performClick()
        waitForText("Озвучить весь документ?")
        onNodeWithText("Озвучить").performClick()
    }

    @Test
    fun narratesTextPagesAloudAndEveryPageInTheBackgroundWithOcr() {
        app.closeRegionDialog()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        app.pickBook(TestPdf.make(context, dir, "scan.pdf"), "Add", shows = "scan")
        app.onNodeWithText("scan").performClick()
        app.waitForPage(1)
        app.onNodeWithContentDescription("Страница 1").performClick()

        // A guest narrates with the device voice: the text layer of page 1, then of page 2.
        app.onNodeWithContentDescription("Play").performClick()
        app.waitFor(10_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = Shadow.extract<HeldTts>(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        app.waitFor(10_000) { tts.spoken == TestPdf.PAGE_TEXTS.take(1) }
        app.onNodeWithContentDescription("Next").performClick()
        app.waitFor(10_000) { tts.spoken == TestPdf.PAGE_TEXTS }
        app.onNodeWithContentDescription("Stop").performClick()

        // A guest who asks for the server's audio of a page is asked to sign in.
        app.onNodeWithContentDescription("Страница 2").performTouchInput { longClick() }
        app.onNodeWithText("Регенерация").performClick()
        app.onNodeWithText("Требуется вход").assertExists()
        app.onNodeWithText("OK").performClick()

        // Sign in (a new account, no credits yet), through the app's own session store.
        val email = "pdf-${UUID.randomUUID()}@example.test"
        val auth = AuthRepository(context)
        runBlocking { auth.register(email, "secret-pass-1", "Reader") }
        check(auth.isLoggedIn) { "not signed in" }
        val token = auth.accessToken!!
        app.onNodeWithText("←").performClick()
        // The server voice, as chosen in the book reader's player (the PDF player offers the
        // provider menu only once a server voice is in use).
        context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE).edit().putString("tts_provider", "ELEVEN_LABS").commit()
        app.waitForText("scan")
        app.onNodeWithText("scan").performClick()
        // The reader opens where the narration left it.
        app.waitForPage(2)
        app.onNodeWithContentDescription("Страница 2").performClick()

        // Without credits "narrate all" stops at the first page: nothing is made on the server.
        app.narrateAllPages()
        app.waitFor(30_000) { app.onAllNodesWithText("Озвучивание книги", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(404, pageAudio(token, 0).first)

        // With credits every page is processed in the background, its progress shown; the
        // image-only page is read by OCR and narrated from the recognised text.
        StubServer.giveCredits(email, 100)
        app.narrateAllPages()
        app.waitForText("Озвучивание книги")
        app.waitFor(60_000) { app.onAllNodesWithText("Озвучивание книги", substring = true).fetchSemanticsNodes().isEmpty() }
        assertArrayEquals(speech(TestPdf.PAGE_TEXTS[0], token), pageAudio(token, 0).second)
        assertArrayEquals(speech(TestPdf.IMAGE_TEXT, token), pageAudio(token, 2).second)
        // The run's preparation no longer stands as the narration's status: Play starts it.
        app.onNodeWithContentDescription("Play").performClick()
        app.waitFor(30_000) { app.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        const val VOICE = "ZthjuvLPty3kTMaNKVKb"
    }
}
