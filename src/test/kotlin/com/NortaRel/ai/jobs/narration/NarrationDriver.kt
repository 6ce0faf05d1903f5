package com.NortaRel.ai.jobs.narration

import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.AppRule
import com.NortaRel.ai.TestBooks
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.pickBook
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * TextToSpeech that holds every utterance until the test calls onDone (Robolectric's own shadow
 * finishes each one at the next looper turn, so a whole book would be spoken at once).
 */
@Implements(TextToSpeech::class)
class HeldTextToSpeech : ShadowTextToSpeech() {
    /** (text, utteranceId) of every speak call, in order. */
    val spoken = mutableListOf<Pair<String, String>>()

    @Implementation
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        spoken += text.toString() to utteranceId.orEmpty()
        return TextToSpeech.SUCCESS
    }
}

/** The test book: one chapter of four paragraphs. */
val PARAGRAPHS = listOf("Ships came in at dawn.", "Gulls cried over the pier.", "The captain waved.", "Night fell on the harbour.")

/** Starts the app, adds the book through the library and opens it; a tap on the page shows the player. */
fun AppRule.openBookWithPlayer(fileName: String = "harbour.epub", paragraphs: List<String> = PARAGRAPHS) {
    closeRegionDialog()
    val dir = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "picked").apply { mkdirs() }
    val book = TestBooks.epub(dir, fileName, "Harbour Days", "Anna Smith", listOf("The Harbour" to paragraphs))
    pickBook(book, "Add", shows = "Harbour Days")
    onNodeWithText("Harbour Days").performClick()
    waitUntil(15_000) { onAllNodesWithText(PARAGRAPHS[0]).fetchSemanticsNodes().isNotEmpty() }
    onRoot().performTouchInput { click(center) }
    waitUntil(10_000) { onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
}

/** A new account on the stub, signed in through the app's AuthRepository; its access token. */
fun signIn(email: String): String {
    val auth = com.NortaRel.ai.data.repository.AuthRepository(ApplicationProvider.getApplicationContext())
    val result = kotlinx.coroutines.runBlocking { auth.register(email, "secret-pass-1", "Reader") }
    check(auth.isLoggedIn) { "register: $result" }
    return auth.accessToken!!
}

/** GET on the stub with the account's token: (status, body). */
fun stubGet(path: String, token: String): Pair<Int, String> {
    val conn = java.net.URL(com.NortaRel.ai.StubServer.url + path).openConnection() as java.net.HttpURLConnection
    conn.setRequestProperty("Authorization", "Bearer $token")
    val code = conn.responseCode
    val body = (if (code < 400) conn.inputStream else conn.errorStream)?.readBytes()?.toString(Charsets.ISO_8859_1) ?: ""
    return code to body
}

/**
 * Robolectric does not run services: the PlaybackService the reader binds is created here and
 * handed to every bindService call.
 */
fun bindablePlaybackService(): com.NortaRel.ai.PlaybackService {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val service = org.robolectric.Robolectric.buildService(com.NortaRel.ai.PlaybackService::class.java).create().get()
    org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, com.NortaRel.ai.PlaybackService::class.java),
        service.onBind(android.content.Intent())
    )
    return service
}

/** Picks a provider in the player's provider menu (the button shows the current one). */
fun AppRule.chooseProvider(current: String, choice: String) {
    onNodeWithText(current).performClick()
    waitForIdle()
    onNodeWithText(choice).performClick()
    waitForIdle()
}

/** The stub's job for the book with the app's default cloud settings (the same settings reuse it). */
fun stubJobId(token: String, bookId: String, voiceId: String = "ZthjuvLPty3kTMaNKVKb", language: String = "ru",
              provider: String = "elevenlabs"): String {
    val (code, body) = com.NortaRel.ai.StubServer.post("/api/audio/jobs",
        """{"bookId":"$bookId","voiceId":"$voiceId","provider":"$provider","language":"$language"}""", token)
    check(code == 200) { "job: $code $body" }
    return org.json.JSONObject(body).getString("jobId")
}

/** The id of the only book the account has on the stub. */
fun stubBookId(token: String): String {
    val (code, body) = stubGet("/api/books/my?page=1&pageSize=50", token)
    check(code == 200) { "books: $code $body" }
    return org.json.JSONObject(body).getJSONArray("items").getJSONObject(0).getString("id")
}

/** The account's stub balance. */
fun stubBalance(token: String): Double = org.json.JSONObject(stubGet("/api/wallet", token).second).getDouble("balanceCredits")

/** A new account signed in with 1000 credits, the playback service bindable; its token. */
fun signInWithCredits(tag: String): String {
    val email = "$tag-${System.nanoTime()}@test.local"
    val token = signIn(email)
    com.NortaRel.ai.StubServer.giveCredits(email, 1000)
    bindablePlaybackService()
    return token
}

/** A signed-in reader with credits, the book open, the player up and ElevenLabs chosen; the token. */
fun AppRule.cloudReader(tag: String, paragraphs: List<String> = PARAGRAPHS): String {
    val token = signInWithCredits(tag)
    openBookWithPlayer(paragraphs = paragraphs)
    chooseProvider("Устройство", "ElevenLabs")
    return token
}
