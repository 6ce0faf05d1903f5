package com.NortaRel.ai.jobs.narration

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10: a chosen reading language sends the paragraphs through the stub before narration; the result is cached. */
@RunWith(RobolectricTestRunner::class)
class TranslateBeforeNarrationTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun englishReadingTranslatesTheBookAndCachesIt() {
        val more = PARAGRAPHS + listOf("Boats rocked.", "Lamps were lit.", "Everyone slept.")
        val token = app.cloudReader("j10", more)
        app.onNodeWithText("🇷🇺 Rus").performClick()
        app.onNodeWithText("English").performClick()
        app.onNodeWithContentDescription("Play").performClick()
        app.waitUntil(90_000) { app.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }

        // The first five paragraphs before narration, the rest in the background; then saved.
        val cache = File(File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "normalized"),
            "harbour_en_normalized.txt")
        app.waitUntil(60_000) { app.waitForIdle(); cache.exists() }
        val lines = cache.readLines()
        assertEquals(1 + more.size, lines.size)
        assertEquals("1\t${more[0]}", lines[1]) // the stub's translation gives the text back unchanged
        // Translation is paid: 2 credits per 1000 characters on top of the synthesis.
        assertTrue(stubBalance(token) < 1000.0)
    }
}
