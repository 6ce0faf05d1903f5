/*
 * Opens three books through the library and checks the reader against each. In paged mode, taps on
 * the right and left edges turn the page. The settings panel's theme, font, size, brightness,
 * Scroll mode and landscape orientation take effect. An FB2 and a windows-1251 TXT open to their
 * text. Results are read from the text node's laid-out style, the window's screenBrightness and
 * the activity's requested orientation rather than from pixels. Each step starts from the state
 * left by the one before, so the settings carry into the scrolled part. If any step fails,
 * dumpOnFailure prints the node tree and saves "j6.png".
 */
package com.NortaRel.ai.jobs.reader

import android.content.pm.ActivityInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.click
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.TestBooks
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.ui.theme.BookColors
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J6: read an EPUB, an FB2 and a TXT in cp1251, paged and scrolled; the settings panel changes what shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class ReadBookTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private val dir get() = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "picked").apply { mkdirs() }

    @Test
    fun readsPagedAndScrolledWithSettings() {
        app.closeRegionDialog()
        app.dumpOnFailure("j6") {
        val harbour = (1..12).map { "Ship $it came into the harbour slowly, with grey sails and a tired crew on deck, while the gulls cried over the old stone pier." }
        val book = TestBooks.epub(dir, "sea.epub", "Sea Stories", "Anna Smith",
            listOf("The Harbour" to harbour, "Open Water" to listOf("Wind rose over the open water.")), TestBooks.png)
        app.openBook(book, "Sea Stories", harbour[0])

        // Paged (a first open): the first page holds the chapter title, not the book's end.
        assertTrue(app.shows("The Harbour"))
        assertFalse(app.shows("Wind rose over the open water."))
        // A tap on the right third turns the page.
        val root = app.onRoot().fetchSemanticsNode().size
        app.onRoot().performTouchInput { click(Offset(root.width * 0.9f, root.height * 0.5f)) }
        app.waitGone(harbour[0])
        app.onRoot().performTouchInput { click(Offset(root.width * 0.1f, root.height * 0.5f)) }
        app.waitShows(harbour[0])

        // The settings panel: theme, font, size and brightness change what shows.
        app.showBars(harbour[0])
        app.onNodeWithContentDescription("Settings").performClick()
        app.waitShows("Font size")
        app.onNodeWithText("Night").performClick()
        app.onNodeWithText("Mono").performClick()
        // Relies on the font-size slider coming before the brightness slider among the nodes with
        // SetProgress; the two values are checked as 24.sp and 0.9.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(24f) }
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.9f) }
        app.waitForIdle()
        // layout() reads the TextLayoutResult of the first chapter's first paragraph, so the style
        // is checked as actually laid out.
        val style = app.onNodeWithText(harbour[0]).layout().layoutInput.style
        assertEquals(BookColors.nightText, style.color)
        assertEquals(FontFamily.Monospace, style.fontFamily)
        assertEquals(24.sp, style.fontSize)
        assertEquals(0.9f, app.activity.window.attributes.screenBrightness, 0.01f)

        // Scrolled: the mode setting turns the pages into one list that scrolls to the book's end.
        app.onNodeWithText("Scroll").performScrollTo().performClick()
        app.waitForIdle()
        // Takes the first node that can scroll to a child, and scrolls only if the book's last
        // line is not already shown.
        app.onAllNodes(hasScrollToNodeAction())[0].let { list ->
            if (!app.shows("Wind rose over the open water.")) list.performScrollToNode(hasText("Wind rose over the open water."))
        }
        app.waitShows("Open Water")
        app.waitShows("Wind rose over the open water.")

        // Orientation: the landscape tile (the last one below "Orientation") is what the activity requests.
        app.showBars("Open Water")
        // Reopens the settings only when the Orientation row is not on screen.
        if (!app.shows("Orientation")) app.onNodeWithContentDescription("Settings").performClick()
        app.onNodeWithText("Orientation").performScrollTo()
        val below = app.onNodeWithText("Orientation").fetchSemanticsNode().boundsInRoot.bottom
        val nodes = app.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // Clickable nodes whose top lies within 40 px below the label form the tile row, and the
        // one furthest right is taken. Tiles at left 20, 120 and 220 give 220.
        val landscape = nodes.filter { it.boundsInRoot.top >= below && it.boundsInRoot.top < below + 40 }.maxBy { it.boundsInRoot.left }
        // Maps the fetched node back to its interaction by id, relying on both lists having the
        // same order.
        app.onAllNodes(hasClickAction())[nodes.indexOfFirst { it.id == landscape.id }]
            .performClick()
        app.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.requestedOrientation)

        // An FB2 and a TXT in windows-1251 read as well.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitShows("Sea Stories")
        app.openBook(TestBooks.fb2(dir, "river.fb2", "River Song", "Ivan", "Petrov",
            listOf("Bank" to listOf("Water ran past the bank."))), "River Song", "Water ran past the bank.")
        assertTrue(app.shows("Bank"))
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitShows("River Song")
        // The library lists a TXT under its file name without the extension, "zametki".
        app.openBook(TestBooks.txt1251(dir, "zametki.txt", "ГЛАВА ПЕРВАЯ\n\nВетер дул с моря."), "zametki", "Ветер дул с моря.")
        assertTrue(app.shows("ГЛАВА ПЕРВАЯ"))
        }
    }
}
