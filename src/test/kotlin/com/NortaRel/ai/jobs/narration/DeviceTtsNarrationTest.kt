/*
 * Runs the reader's device narration under Robolectric with HeldTextToSpeech shadowing
 * TextToSpeech, so each utterance stays pending until the test completes it. The tests drive the
 * player through content descriptions and fire the engine's onInit themselves. They then read the
 * shadow's spoken list to see what text was sent and in which order. finishUtterance is the only
 * step here that advances narration: it completes the latest utterance and drains the main looper,
 * so the app's reaction has run before the next assertion. One test also checks that a voice
 * picked in the sheet is saved and used, and then switches to ElevenLabs against the stub.
 */
package com.NortaRel.ai.jobs.narration

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.data.repository.LocalTtsVoicePrefs
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech

/** J8: a guest narrates a book with the device's TextToSpeech from the reader's player. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HeldTextToSpeech::class])
class DeviceTtsNarrationTest {
    /**
     * Initializes the stub object before the rule starts the app; only the ElevenLabs test uses
     * it.
     */
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Shadow.extract turns the most recently created engine into its HeldTextToSpeech shadow; it
     * is looked up on every call, so once the app creates a new engine, tts() follows it.
     */
    private fun tts(): HeldTextToSpeech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun finishUtterance() {
        // Only the id of the last speak call is completed; earlier utterances are never finished
        // here.
        val (_, id) = tts().spoken.last()
        // Calls the listener the app registered, as the engine would when speech ends.
        tts().utteranceProgressListener.onDone(id)
        // The app's reaction to onDone may be posted to the main thread; idling the looper runs
        // it, and waitForIdle then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idle()
        app.waitForIdle()
    }

    /** The player's paragraph line and the page both show the narrated paragraph. */
    private fun showsCurrent(text: String) =
        app.waitUntil(5_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().size >= 2 }

    /**
     * Waiting for idle after the click makes its effect, a speak or a stop, visible to the next
     * assertion.
     */
    private fun click(description: String) {
        app.onNodeWithContentDescription(description).performClick()
        app.waitForIdle()
    }

    @Test
    fun playSpeaksTheParagraphsInOrderWithPauseResumeSkipAndStop() {
        app.openBookWithPlayer()
        click("Play")
        // The engine instance appears only after Play; until then tts() has nothing to extract.
        app.waitUntil(10_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The test reports a successful initialization itself; the next wait shows that speaking
        // begins after it.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        app.waitUntil(5_000) { tts().spoken.isNotEmpty() }

        // The chapter title first, without its marker, then each paragraph as the last one ends.
        assertEquals("The Harbour", tts().spoken[0].first)
        // Two completions advance from the title to PARAGRAPHS[0] and then to PARAGRAPHS[1],
        // leaving three entries in spoken.
        finishUtterance()
        finishUtterance()
        assertEquals(listOf("The Harbour", PARAGRAPHS[0], PARAGRAPHS[1]), tts().spoken.map { it.first })
        // showsCurrent needs at least two nodes with the text: the player's line and the page.
        showsCurrent(PARAGRAPHS[1])

        // Pause stops the engine; the utterance's late onDone does not move on.
        click("Pause")
        // isStopped is the ShadowTextToSpeech record that stop() was called.
        assertTrue(tts().isStopped)
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
        // The count taken before the late onDone; an unchanged size proves nothing new was spoken.
        val before = tts().spoken.size
        finishUtterance()
        assertEquals(before, tts().spoken.size)

        // Resume speaks the paused paragraph again (TextToSpeech cannot resume mid-way).
        click("Play")
        assertEquals(PARAGRAPHS[1], tts().spoken.last().first)
        // Next and Previous each speak at once, so the last spoken entry names the new paragraph.
        click("Next")
        assertEquals(PARAGRAPHS[2], tts().spoken.last().first)
        showsCurrent(PARAGRAPHS[2])
        click("Previous")
        assertEquals(PARAGRAPHS[1], tts().spoken.last().first)

        // Stop silences the engine and the player offers Play again.
        click("Stop")
        assertTrue(tts().isStopped)
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aDeviceVoicePickedInTheSheetIsTheOneTheEngineSpeaksWithAndElevenLabsThenTakesItsDefault() {
        // signInWithCredits also makes PlaybackService bindable, which the ElevenLabs part at the
        // end relies on.
        val token = signInWithCredits("j8")
        // The reading language is Russian: the sheet lists the device's Russian voices only.
        val ru = Locale("ru", "RU")
        // Two Russian voices and one US English voice; only Irina has requiresNetworkConnection
        // set to true, which the sheet's label reflects.
        ShadowTextToSpeech.addVoice(Voice("ru-ru-x-dfc-local", ru, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("Irina", ru, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, true, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        app.openBookWithPlayer()
        // Tapping the current voice's label opens the sheet, which creates an engine of its own.
        app.onNodeWithText("Peter").performClick()
        app.waitUntil(10_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // Kept so the wait after Play can tell the narration engine apart from the sheet's.
        val sheetEngine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        // The sheet labels voices by number rather than by their ids; the assertions below show
        // "Русский голос 1" is ru-ru-x-dfc-local.
        app.waitUntil(5_000) { app.onAllNodesWithText("Русский голос 1").fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodesWithText("ru-RU · Требуется интернет").assertCountEquals(1)
        // The US English voice is filtered out because the reading language is Russian.
        app.onAllNodesWithText("en-US", substring = true).assertCountEquals(0)

        app.onNodeWithText("Русский голос 1").performClick()
        Espresso.pressBack()
        app.waitForIdle()
        click("Play")
        // The reference comparison waits for a new instance rather than for any instance at all.
        app.waitUntil(10_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() !== sheetEngine }
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        app.waitUntil(5_000) { tts().spoken.isNotEmpty() }
        assertEquals("ru-ru-x-dfc-local", tts().currentVoice?.name)
        // The choice is saved per language tag as well as applied to the engine.
        assertEquals("ru-ru-x-dfc-local", LocalTtsVoicePrefs.savedVoiceId(app.activity, "ru-RU"))

        // ElevenLabs then speaks with its default voice, and the label names it.
        app.chooseProvider("Устройство", "ElevenLabs")
        app.onNodeWithText("Peter").assertExists()
        click("Play")
        // Cloud narration waits on the stub's synthesis, so the limit is longer than for the
        // device.
        app.waitUntil(90_000) { app.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        val jobId = stubJobId(token, stubBookId(token))
        assertEquals(200, stubGet("/api/stream/$jobId/0?token=$token", token).first)
    }

    @Test
    fun aFailedEngineShowsItsMessage() {
        app.openBookWithPlayer()
        click("Play")
        app.waitUntil(10_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // ERROR from initialization makes the app show its local-synthesis message instead of
        // speaking.
        tts().onInitListener.onInit(TextToSpeech.ERROR)
        app.waitUntil(5_000) { app.onAllNodesWithText("Локальный синтез речи недоступен.").fetchSemanticsNodes().isNotEmpty() }
    }
}
