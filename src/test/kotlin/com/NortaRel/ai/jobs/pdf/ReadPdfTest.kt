package com.NortaRel.ai.jobs.pdf

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.Screenshots
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.pickBook
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J14: a PDF from the library opens in the PDF reader and is read, moved in and left. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadPdfTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun readsAPdfPagedAndContinuousWithOutlineInfoBookmarksAndPosition() {
        app.closeRegionDialog()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        val pdf = TestPdf.make(context, dir, "harbour.pdf")
        app.pickBook(pdf, "Add", shows = "harbour")
        app.onNodeWithText("harbour").performClick()

        // The first page is rendered: the page image has dark (text) pixels.
        app.waitForPage(1)
        val shot = Screenshots.pixelCopy(app.activity)
        val box = app.onNodeWithContentDescription("Страница 1").fetchSemanticsNode().boundsInWindow
        var dark = 0
        for (x in box.left.toInt() until box.right.toInt()) for (y in box.top.toInt() until box.bottom.toInt())
            if (shot.getPixel(x, y) and 0xff < 0x60) dark++
        assertTrue("page 1 looks blank", dark > 50)
        Screenshots.save(shot, "pdf-page1.png")

        // A tap shows the top bar with the document's title and author.
        app.onNodeWithContentDescription("Страница 1").performClick()
        app.onNodeWithText(TestPdf.TITLE).assertIsDisplayed()
        app.onNodeWithText(TestPdf.AUTHOR).assertIsDisplayed()

        // The outline lists the bookmarks of the document and jumps to one.
        app.onNodeWithText("☰").performClick()
        TestPdf.OUTLINE.forEach { app.waitForText(it) }
        app.onNodeWithText("Scan").performClick()
        app.waitForPage(3)
        app.onNodeWithContentDescription("Страница 3").assertIsDisplayed()

        // Hide the bars; the scrubber on the right edge moves to the middle page.
        app.onNodeWithContentDescription("Страница 3").performClick()
        app.waitForIdle()
        app.onRoot().performTouchInput {
            down(Offset(width - 8f, height * 0.45f))
            moveTo(Offset(width - 8f, height * 0.5f))
            moveTo(Offset(width - 8f, height * 0.52f))
        }
        app.waitForPage(2)
        app.onRoot().performTouchInput { up() }
        app.onNodeWithContentDescription("Страница 2").assertIsDisplayed()

        // A long press on the page adds a page bookmark; the bookmarks sheet lists it.
        app.onNodeWithContentDescription("Страница 2").performTouchInput { longClick() }
        app.onNodeWithText("Добавить закладку").performClick()
        app.onNodeWithContentDescription("Страница 2").performClick()
        app.onNodeWithText("🔖").performClick()
        app.waitForText("Стр. 2")
        app.onNodeWithText("Стр. 2").performClick()
        app.waitForIdle()

        // Info shows the document's properties.
        app.onNodeWithText("Aa").performClick()
        app.waitForText(TestPdf.SUBJECT)
        Espresso.pressBack()
        app.waitForIdle()

        // Continuous mode keeps the page: the list shows page 2 with its caption.
        app.onNodeWithText("🎨").performClick()
        app.onNodeWithText("Прокрутка").performClick()
        app.waitForText("2 / 3")
        app.onNodeWithText("2 / 3").assertIsDisplayed()

        // Back in the library the position shows as progress (page 2 of 3); reopened, the
        // reader is at page 2 again.
        app.onNodeWithText("←").performClick()
        app.waitForText("67%")
        app.onNodeWithText("harbour").performClick()
        app.waitForPage(2)
        app.onNodeWithText("2 / 3").assertIsDisplayed()
    }
}
