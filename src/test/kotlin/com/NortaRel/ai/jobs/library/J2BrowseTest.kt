/*
 * Drives Home and Library over two books added through the document picker. It checks each list's
 * order by the top edge of each title's node, and waits on the UI after every action instead of
 * expecting an immediate redraw. Home's sorts come first, then an author search that narrows the
 * list and is cleared again, then the empty FAVORITES tab and the EXPLORER tab. Last come each
 * Library tab and the book-count label under a title search.
 */
package com.NortaRel.ai.jobs.library

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.TestBooks
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.pickBook
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: Home's and Library's tabs, search and sort over two books. */
@RunWith(RobolectricTestRunner::class)
class J2BrowseTest {
    /**
     * The initializer runs while the test class is built, before the compose rule launches
     * MainActivity, so StubServer.url is read before the app starts.
     */
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun tabsSearchAndSortOverTwoBooks() {
        app.closeRegionDialog()
        val dir = bookDir()
        // The authors differ in both first and last name (Zoe Young against Anna Adams), so
        // sorting by author puts Zebra Tales first whichever name the app sorts on.
        app.pickBook(TestBooks.epub(dir, "apple.epub", "Apple Days", "Zoe Young",
            listOf("One" to listOf("Morning."))), "Add", shows = "Apple Days")
        app.pickBook(TestBooks.fb2(dir, "zebra.fb2", "Zebra Tales", "Anna", "Adams",
            listOf("Start" to listOf("Stripes."))), "Add", shows = "Zebra Tales")

        // Home: RECENT keeps the last added first; sort by title / author
        assertEquals(listOf("Zebra Tales", "Apple Days"), app.orderOf("Apple Days", "Zebra Tales"))
        // By title, "Apple Days" comes before "Zebra Tales", the reverse of the RECENT order
        // checked above.
        app.sortBy("Title")
        assertEquals(listOf("Apple Days", "Zebra Tales"), app.orderOf("Apple Days", "Zebra Tales"))
        app.sortBy("Author")
        assertEquals(listOf("Zebra Tales", "Apple Days"), app.orderOf("Apple Days", "Zebra Tales"))

        // search by author
        app.onNode(hasSetTextAction()).performTextInput("zoe")
        // "zoe" matches only Apple Days' author, so Zebra Tales must leave the list; waitGone
        // polls because the filter is not applied at once.
        app.waitGone("Zebra Tales")
        app.onNodeWithText("Apple Days").assertIsDisplayed()
        // Replacing the query with an empty string must bring back both books.
        app.onNode(hasSetTextAction()).performTextReplacement("")
        app.waitFor("Zebra Tales")

        // No book has been starred, so FAVORITES shows its empty text.
        app.click("FAVORITES")
        app.onNodeWithText("No favorite books").assertIsDisplayed()
        app.click("EXPLORER")
        app.onNodeWithText("Internal storage").assertIsDisplayed()

        // Library
        app.onNodeWithContentDescription("Library").performClick()
        // The Library screen shows after navigating, so its first tab is waited for rather than
        // asserted.
        app.waitFor("COLLECTIONS")
        app.onNodeWithText("No collections").assertIsDisplayed()
        app.click("AUTHORS")
        // AUTHORS uses the same author order as Home: Anna Adams's book first.
        assertEquals(listOf("Zebra Tales", "Apple Days"), app.orderOf("Apple Days", "Zebra Tales"))
        app.click("GENRES")
        app.onNodeWithText("prose").assertIsDisplayed()
        app.onNodeWithText("No genre").assertIsDisplayed()
        app.click("TITLES")
        assertEquals(listOf("Apple Days", "Zebra Tales"), app.orderOf("Apple Days", "Zebra Tales"))
        app.click("SERIES")
        app.onNodeWithText("No series").assertIsDisplayed()
        // With both books showing, the count label reads "2 bk."; searching "tales" leaves only
        // Zebra Tales, so it must drop to "1 bk.".
        app.onNodeWithText("2 bk.").assertIsDisplayed()
        app.onNode(hasSetTextAction()).performTextInput("tales")
        app.waitGone("Apple Days")
        app.onNodeWithText("1 bk.").assertIsDisplayed()
    }
}
