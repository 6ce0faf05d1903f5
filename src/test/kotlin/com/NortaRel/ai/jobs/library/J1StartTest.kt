package com.NortaRel.ai.jobs.library

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.Screenshots
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.ui.theme.BookColors
import androidx.compose.ui.graphics.toArgb
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J1: a new user's start: Home in the app language (English here, stored as such) with the sepia theme. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class J1StartTest {
    init { StubServer.url }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsInTheAppLanguageWithTheTheme() {
        app.closeRegionDialog()
        // the start stores the language it chose (region detection falls back to US: English)
        app.waitUntil(10_000) {
            context.getSharedPreferences("app_prefs", 0).getString("languageTag", null) != null
        }
        assertEquals("en", context.getSharedPreferences("app_prefs", 0).getString("languageTag", null))
        for (t in listOf("RECENT", "FAVORITES", "EXPLORER", "Search", "Add", "No recent books")) {
            app.onNodeWithText(t, false, false, true).assertIsDisplayed()
        }

        // sepia: the top bar on the surface colour, the screen on the background colour
        val shot = Screenshots.pixelCopy(app.activity)
        val title = app.onNodeWithText("Home").fetchSemanticsNode().boundsInRoot
        val empty = app.onNodeWithText("No recent books").fetchSemanticsNode().boundsInRoot
        assertEquals(Integer.toHexString(BookColors.sepiaSurface.toArgb()),
            Integer.toHexString(shot.getPixel(2, title.center.y.toInt())))
        assertEquals(Integer.toHexString(BookColors.sepiaBackground.toArgb()),
            Integer.toHexString(shot.getPixel(2, empty.center.y.toInt())))
    }
}
