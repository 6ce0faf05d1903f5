/*
 * Writes a saved library into library_prefs before the app starts, then checks what the start
 * makes of it. One entry points at an FB2 file that exists and one at a path never written. The
 * start must list the kept book under FAVORITES with its saved progress and leave the other book
 * out.
 */
package com.NortaRel.ai.jobs.library

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.TestBooks
import com.NortaRel.ai.closeRegionDialog
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library a start finds (library_prefs): books kept with their marks, a book whose file is gone left out. */
@RunWith(RobolectricTestRunner::class)
class LibraryRestoreTest {
    init { StubServer.url }

    @get:Rule(order = 0) val saved = object : ExternalResource() {
        override fun before() {
            // Only kept.fb2 is written; gone.fb2 is named in the same folder but never created.
            val kept = TestBooks.fb2(bookDir("books"), "kept.fb2", "Kept Book", "Ann", "Lee", listOf("A" to listOf("a.")))
            // Both entries are favourites with progress 0.4, which the list must show as "40%".
            fun book(path: String, title: String) = JSONObject()
                .put("path", path).put("title", title).put("author", "Ann Lee").put("format", "FB2")
                .put("isFavorite", true).put("progress", 0.4).put("lastOpenedMs", 1_000L)
            // commit() writes synchronously, so the entries are stored before rule order 1
            // launches the activity.
            context.getSharedPreferences("library_prefs", 0).edit().putString("books", JSONArray()
                .put(book(kept.path, "Kept Book"))
                .put(book(File(kept.parentFile, "gone.fb2").path, "Gone Book")).toString()).commit()
        }
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun aStartFindsTheSavedLibrary() {
        app.closeRegionDialog()
        app.click("FAVORITES")
        app.waitFor("Kept Book")
        app.onNodeWithText("40%", false, false, true).assertIsDisplayed()
        // The entry whose file does not exist must not appear.
        assertTrue(app.onAllNodesWithText("Gone Book").fetchSemanticsNodes().isEmpty())
    }
}
