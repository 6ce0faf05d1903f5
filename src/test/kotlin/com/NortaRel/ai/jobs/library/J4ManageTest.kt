/*
 * Walks one long sequence of library management through the UI, each step finding rows by titles
 * that earlier steps set. Two EPUBs are picked; one is starred and checked under FAVORITES, and
 * the other gets a new title and author through the edit dialog. Then a collection is created,
 * filled, opened, renamed and deleted, and the edited book is deleted. Last, the long book is
 * opened, a page is turned, and the progress stored in library_prefs is compared with the
 * percentage the library shows.
 */
package com.NortaRel.ai.jobs.library

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.TestBooks
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.pickBook
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4: favourite, edit, delete a book; a collection made, filled, renamed, deleted; reading progress. */
@RunWith(RobolectricTestRunner::class)
class J4ManageTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun manageBooksAndCollections() {
        app.closeRegionDialog()
        val dir = bookDir()
        // Two chapters of 40 long paragraphs give the book more than one page, so a page turn has
        // somewhere to go.
        val paras = (1..40).map { "Paragraph $it of the long road, with enough words to fill a line or two of the page." }
        app.pickBook(TestBooks.epub(dir, "road.epub", "Long Road", "Mark Twain",
            listOf("Start" to paras, "Middle" to paras)), "Add", shows = "Long Road")
        app.pickBook(TestBooks.epub(dir, "spare.epub", "Spare Book", "Nobody", listOf("One" to listOf("x."))),
            "Add", shows = "Spare Book")

        // favourite: the star puts the book under FAVORITES
        app.onNode(hasContentDescription("Add to favorites") and hasParent(hasText("Long Road"))).performClick()
        app.click("FAVORITES")
        app.waitFor("Long Road")
        // Only Long Road was starred, so Spare Book must be absent under FAVORITES.
        assertTrue(app.onAllNodesWithText("Spare Book").fetchSemanticsNodes().isEmpty())
        app.click("RECENT")

        // edit title and author
        app.openMenuOf("Spare Book")
        app.click("Edit book")
        // The edit fields are found by having a text input and showing their label, so each
        // field's label text must stay "Title" and "Author".
        app.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Second Book")
        app.onNode(hasSetTextAction() and hasText("Author")).performTextReplacement("Jane Roe")
        app.click("Save")
        app.waitFor("Second Book")
        app.onNodeWithText("Jane Roe").assertIsDisplayed()

        // collections, in the library
        app.onNodeWithContentDescription("Library").performClick()
        app.waitFor("Create new collection")
        app.click("Create new collection")
        app.onNode(hasSetTextAction() and hasText("Collection name")).performTextReplacement("Trips")
        app.click("Create")
        app.waitFor("Trips")
        // A new collection counts no books; after Long Road is added from its row menu under
        // TITLES, the header must read "1 bk.".
        app.onNodeWithText("0 bk.").assertIsDisplayed()
        app.click("TITLES")
        app.openMenuOf("Long Road")
        app.click("Add to collection")
        app.click("Trips")
        app.click("COLLECTIONS")
        app.waitFor("1 bk.")
        app.click("Trips")   // opens the collection
        app.waitFor("Long Road")
        app.openMenuOf("Trips")
        app.click("Переименовать")
        app.onNode(hasSetTextAction() and hasText("Collection name")).performTextReplacement("Journeys")
        app.click("Save")
        app.waitFor("Journeys")
        app.openMenuOf("Journeys")
        app.click("Delete collection")
        // Deleting the only collection brings back the empty text.
        app.waitFor("No collections")

        // delete a book
        app.click("TITLES")
        app.openMenuOf("Second Book")
        app.click("Delete")
        app.waitGone("Second Book")

        // progress: open the book, turn a page, go back: the library shows the share read
        app.onNodeWithText("0%", false, false, true).assertIsDisplayed()
        app.click("Long Road")
        app.waitFor("Paragraph 1 of")
        // a tap on the right third turns the page
        app.onRoot().performTouchInput { click(androidx.compose.ui.geometry.Offset(width * 0.9f, height / 2f)) }
        app.waitGone("Paragraph 1 of the long road, with enough words to fill a line or two of the page.")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitFor("TITLES")
        // Waiting for "0%" to vanish shows that the progress saved on leaving the reader has
        // reached the list.
        app.waitGone("0%")
        val progress = org.json.JSONArray(context.getSharedPreferences("library_prefs", 0).getString("books", "[]"))
            .getJSONObject(0).getDouble("progress")
        assertTrue(progress > 0.0)
        // The label is the stored share rounded to a whole percent: a progress of 0.125 gives
        // Math.round(12.5) = 13, so "13%".
        app.onNodeWithText("${Math.round(progress * 100)}%", false, false, true).assertIsDisplayed()
    }
}
