/*
 * Runs the app end to end under Robolectric. The stub server starts first, then MainActivity comes
 * up through the compose rule and the region dialog is dismissed. A generated EPUB is then fed
 * through the document picker, and its title must appear before a PixelCopy screenshot of the
 * window is saved.
 */
package com.NortaRel.ai

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start (README): MainActivity with the stub server shows Home; a screenshot is written. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Reading url starts the stub server and sets the server property. This init block comes
     * before the rule's initializer, so it runs first and the app finds the property.
     */
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeWithTheLibrary() {
        app.closeRegionDialog()
        app.onNodeWithText("Home").assertIsDisplayed()
        val dir = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "picked").apply { mkdirs() }
        val book = TestBooks.epub(dir, "sea.epub", "Sea Stories", "Anna Smith",
            listOf("The Harbour" to listOf("Ships came in."), "Open Water" to listOf("Wind rose.")), TestBooks.png)
        // pickBook waits up to 10 seconds for the title to show after the import.
        app.pickBook(book, "Add", shows = "Sea Stories")
        app.onNodeWithText("Sea Stories").assertIsDisplayed()
        Screenshots.save(Screenshots.pixelCopy(app.activity), "home.png")
    }
}
