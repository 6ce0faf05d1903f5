/*
 * Drives the reader through a two-chapter EPUB to check contents navigation, paragraph bookmarks,
 * the info sheet and the saved reading position. Paragraphs are counted across the book: "The
 * Harbour" is 0, harbour texts 1..12, "Open Water" 13 and water texts 14..16, so 17 in all. The
 * test checks what shows against the app's SharedPreferences, which are named after the hash of
 * the book's stored path. The steps depend on their order: bookmarks are made in chapter two, then
 * the reader moves back to chapter one, so the jump from a bookmark can be seen.
 */
package com.NortaRel.ai.jobs.reader

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.TestBooks
import com.NortaRel.ai.closeRegionDialog
import java.io.File
import kotlin.math.roundToInt
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J7: contents, bookmarks, book info, and the saved reading position (with the library's progress). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class MoveInBookTest {
    /**
     * Reading StubServer.url sets up the StubServer object as soon as the test instance is built.
     */
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Long-presses the paragraph, picks "Bookmark" and waits for the menu to close, so the next
     * long-press does not meet an open menu.
     */
    private fun bookmarkOn(text: String) {
        app.onNodeWithText(text).performTouchInput { longClick() }
        app.waitShows("Bookmark")
        app.onNodeWithText("Bookmark").performClick()
        app.waitGone("Bookmark")
    }

    private fun closeSheet(title: String) {
        // The sheet's scrim closes it ("Close sheet"), else a long swipe down from its title.
        if (app.onAllNodesWithContentDescription("Close sheet").fetchSemanticsNodes().isNotEmpty())
            // The scrim is closed through its semantics OnClick action rather than a touch.
            app.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        else app.onNodeWithText(title).performTouchInput { swipeDown(centerY, centerY + 1500f, 300) }
        // Callers rely on the sheet being gone when this returns.
        app.waitGone(title)
    }

    @Test
    fun contentsBookmarksInfoAndSavedPosition() {
        app.closeRegionDialog()
        app.dumpOnFailure("j7") {
        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        val harbour = (1..12).map { "Ship $it came into the harbour slowly, with grey sails and a tired crew on deck, while the gulls cried over the old stone pier." }
        val water = listOf("Wind rose.", "Gulls followed the boat.", "Night fell on the sea.")
        val file = TestBooks.epub(dir, "sea.epub", "Sea Stories", "Anna Smith",
            listOf("The Harbour" to harbour, "Open Water" to water), TestBooks.png)
        app.openBook(file, "Sea Stories", harbour[0])
        // The prefs names below take path.hashCode() of this path, where the test expects the app
        // to keep the picked copy.
        val path = File(context.filesDir, "books/sea.epub").absolutePath

        // Contents jumps to the second chapter (paragraphs: title, 12, title, 3).
        app.showBars(harbour[0])
        app.onNodeWithContentDescription("Contents").performClick()
        app.waitShows("Open Water")
        app.onNodeWithText("Open Water").performClick()
        app.waitShows(water[1])
        app.waitGone(harbour[0])

        // Bookmarks: added from the paragraph's long-press menu, listed, deleted, jumped to, cleared.
        app.hideBars(water[0])
        bookmarkOn(water[1])
        bookmarkOn(water[2])
        val bmPrefs = context.getSharedPreferences("bookmarks_${path.hashCode()}", Context.MODE_PRIVATE)
        // Stored indices are 0-based: water[1] and water[2] are paragraphs 15 and 16.
        assertEquals(listOf(15, 16), JSONArray(bmPrefs.getString("list", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("idx") } })
        app.showBars(harbour[9])
        app.onNodeWithContentDescription("Contents").performClick()
        app.waitShows("The Harbour")
        // Several nodes can read "The Harbour", and the last one fetched is clicked.
        app.onAllNodesWithText("The Harbour").fetchSemanticsNodes().size.let { n -> app.onAllNodesWithText("The Harbour")[n - 1].performClick() }
        app.waitShows(harbour[0])
        app.waitGone(water[1])
        app.showBars(harbour[0])
        app.onNodeWithContentDescription("Bookmarks").performClick()
        // The sheet shows indices 1-based: idx 15 appears as "¶ 16".
        app.waitShows("¶ 16")
        assertTrue(app.shows("¶ 17"))
        // The second Delete removes "¶ 17" (idx 16).
        app.onAllNodesWithContentDescription("Delete")[1].performClick()
        app.waitGone("¶ 17")
        app.onNodeWithText("¶ 16").performClick()
        app.waitShows(water[1])
        app.waitGone(harbour[0])
        assertEquals(1, JSONArray(bmPrefs.getString("list", "[]")).length())
        app.showBars(harbour[9])
        app.onNodeWithContentDescription("Bookmarks").performClick()
        app.waitShows("¶ 16")
        app.onNodeWithContentDescription("Clear").performClick()
        app.waitShows("No bookmarks")
        // A null default proves that Clear writes "[]" rather than removing the key.
        assertEquals("[]", bmPrefs.getString("list", null))
        closeSheet("No bookmarks")

        // Book info: title, author, size and cover.
        app.showBars(harbour[9])
        app.onNodeWithContentDescription("Info").performClick()
        app.waitShows("Book info")
        assertTrue(app.shows("Title: "))
        assertTrue(app.onAllNodesWithText("Sea Stories").fetchSemanticsNodes().size >= 2)
        assertTrue(app.onAllNodesWithText("Anna Smith").fetchSemanticsNodes().isNotEmpty())
        assertTrue(app.shows("Size: "))
        // Integer division gives whole kilobytes: 5,000 bytes shows as "4 КБ".
        assertTrue(app.shows("${file.length() / 1024} КБ"))
        app.onNodeWithContentDescription("Cover").assertIsDisplayed()
        closeSheet("Book info")

        // Leaving keeps the paragraph read (prefs reading_progress_<hash> lastPara); the library
        // shows the progress; reopening comes back to that paragraph.
        val progress = context.getSharedPreferences("reading_progress_${path.hashCode()}", Context.MODE_PRIVATE)
        val lastPara = progress.getInt("lastPara", -1)
        // Any paragraph from 2 to 15 is accepted.
        assertTrue("lastPara $lastPara", lastPara in 2..15)
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitShows("Sea Stories")
        // Progress is lastPara out of 17 paragraphs, rounded: lastPara 15 gives 88.2, shown as
        // "88%".
        app.waitShows("${(lastPara * 100f / 17).roundToInt()}%")
        app.onNodeWithText("Sea Stories").performClick()
        app.waitShows(water[1])
        // Reopening lands in chapter two, not at the book's start.
        assertFalse(app.shows(harbour[0]))
        assertEquals(lastPara, progress.getInt("lastPara", -1))
        }
    }
}
