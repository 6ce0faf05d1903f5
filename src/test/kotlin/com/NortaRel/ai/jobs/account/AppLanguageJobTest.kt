package com.NortaRel.ai.jobs.account

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.closeRegionDialog
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J19: the language picked on the AppLanguage screen changes the strings, RTL for Arabic, and stays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class AppLanguageJobTest {
    init { StubServer.url }

    @get:Rule val app = mainActivityRule()

    /** The x-centre of the language button, as a share of the screen width. */
    private fun languageButtonX(description: String): Float {
        val bounds = app.onNodeWithContentDescription(description).fetchSemanticsNode().boundsInRoot
        return bounds.center.x / app.onRoot().fetchSemanticsNode().size.width
    }

    private fun pick(globe: String, language: String) {
        app.onNodeWithContentDescription(globe).performClick()
        app.waitForText(language)
        app.onNodeWithText(language).performClick()
    }

    @Test
    fun pickedLanguageShowsRightToLeftForArabicAndSurvivesARestart() {
        app.closeRegionDialog()
        assertTrue(languageButtonX("Language") > 0.5f) // left to right: actions at the end (right)

        pick("Language", "Deutsch")
        app.waitForText("Startseite")

        pick("Sprache", "العربية")
        app.waitForText("الرئيسية")
        assertTrue(languageButtonX("اللغة") < 0.5f) // right to left: the actions moved to the left

        app.activityRule.scenario.recreate()
        app.waitForText("الرئيسية")
        assertTrue(languageButtonX("اللغة") < 0.5f)
    }
}
