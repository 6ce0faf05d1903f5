/*
 * Exercises the voice sheet against the stub's voice library: a search with its debounce, adding a
 * voice to the account's favourites, choosing it, and finding it again after the book is reopened.
 * The test alternates between UI actions and direct checks of the stub's /api/voices/my and the
 * app's voice_prefs SharedPreferences, so each step is confirmed where it is stored. Reopening
 * goes back through the library to show that the choice comes back from the server's list.
 */
package com.NortaRel.ai.jobs.narration

import android.os.Looper
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J11: the voice picker lists the stub's library with filters; a voice is added to my voices and chosen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VoicePickerTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Exact-text match; it fails after 30 s if no node appears.
     */
    private fun shows(text: String) =
        app.waitUntil(30_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theLibraryIsSearchedAndAVoiceAddedAndChosen() {
        val token = app.cloudReader("j11")
        // Tapping the current voice's label opens the voice sheet.
        app.onNodeWithText("Peter").performClick()
        app.onNodeWithText("Library").performClick()
        shows("Rachel")

        // The search waits 400 ms after typing, then asks the stub again.
        app.onNode(hasSetTextAction()).performTextInput("Geo")
        // The paused main looper is moved 500 ms ahead, past the 400 ms delay, so the search
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Rachel disappearing shows that the filtered answer replaced the first list.
        app.waitUntil(30_000) { app.onAllNodesWithText("Rachel").fetchSemanticsNodes().isEmpty() }
        shows("George")

        // onNodeWithContentDescription needs exactly one match, so after filtering only one voice
        // may offer this button.
        app.onNodeWithContentDescription("Add to favorites").performClick()
        // waitForIdle inside the poll lets the app's main thread send the request while the test
        // waits for the stub to list the voice.
        app.waitUntil(30_000) { app.waitForIdle(); "stub-en-m-news" in stubGet("/api/voices/my", token).second }
        app.onNodeWithText("George").performClick()
        app.onNodeWithText("My voices").performClick()
        shows("George")

        // The chosen voice is the narration voice now (kept for the next narration).
        val prefs = app.activity.getSharedPreferences("voice_prefs", android.content.Context.MODE_PRIVATE)
        assertEquals("stub-en-m-news", prefs.getString("selected_voice_id", null))

        // Reopened, the book finds the chosen voice among the account's voices on the server.
        Espresso.pressBack()
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("Harbour Days").performClick()
        app.waitUntil(15_000) { app.onAllNodesWithText(PARAGRAPHS[0]).fetchSemanticsNodes().isNotEmpty() }
        // A tap on the page brings the player back up.
        app.onRoot().performTouchInput { click(center) }
        shows("George")
        app.onNodeWithText("George").performClick()
        app.onNodeWithText("My voices").performClick()
        // Exactly two voices must be marked as favourites for the wait to end.
        app.waitUntil(30_000) { app.onAllNodesWithContentDescription("Remove from favorites").fetchSemanticsNodes().size == 2 }
    }
}
