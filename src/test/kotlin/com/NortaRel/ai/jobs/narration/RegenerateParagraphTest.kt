package com.NortaRel.ai.jobs.narration

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J12: a long-pressed paragraph's audio is made again at the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the dialog and the settings fit on it
class RegenerateParagraphTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private fun longPress(text: String) {
        app.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        app.waitForIdle()
    }

    @Test
    fun regenerateMakesTheParagraphsAudioAgain() {
        val token = app.cloudReader("j12")
        // The original language: this English book is then narrated without normalization, so
        // the only paid call is the synthesis.
        app.onNodeWithText("🇷🇺 Rus").performClick()
        app.onNodeWithText("Original language").performClick()
        // The paragraph menu is on the scrolled page.
        app.onNodeWithContentDescription("Settings").performClick()
        app.onNodeWithText("Scroll").performClick()
        app.onNodeWithContentDescription("Settings").performClick()
        app.waitForIdle()

        // The last paragraph: nothing after it is prepared ahead, so only it is ever paid for.
        val last = PARAGRAPHS.last()
        longPress(last)
        app.onNodeWithText("Read from here").performClick()
        app.waitUntil(90_000) { app.waitForIdle(); "Harbour Days" in stubGet("/api/books/my?page=1&pageSize=50", token).second }
        val jobId = stubJobId(token, stubBookId(token), language = "original")
        app.waitUntil(60_000) { app.waitForIdle(); stubGet("/api/stream/$jobId/4?token=$token", token).first == 200 }
        val before = stubBalance(token)

        longPress(last)
        app.onNodeWithText("Заново", substring = true).performClick()
        // Dropped at the server and synthesized again: paid as new (10 credits per 1000 characters).
        // (The app's main thread runs only while the test idles it.) The stand-in charges before
        // it stores the new audio, so both are awaited.
        app.waitUntil(90_000) {
            app.waitForIdle()
            stubBalance(token) < before && stubGet("/api/stream/$jobId/4?token=$token", token).first == 200
        }
        assertEquals(last.length * 10 / 1000.0, before - stubBalance(token), 0.001)
    }
}
