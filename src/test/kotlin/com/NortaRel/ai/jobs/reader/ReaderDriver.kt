package com.NortaRel.ai.jobs.reader

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.printToString
import com.NortaRel.ai.AppRule
import com.NortaRel.ai.pickBook
import java.io.File

/** Reader steps for the J6/J7 tests (test-only). */

/** Picks [file] in the library, taps its title there and waits until the reader shows [firstText]. */
fun AppRule.openBook(file: File, title: String, firstText: String) {
    pickBook(file, "Add", shows = title)
    openFromLibrary(title, firstText)
}

fun AppRule.openFromLibrary(title: String, firstText: String) {
    onNodeWithText(title).performClick()
    waitShows(firstText)
}

fun AppRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitShows(text: String, substring: Boolean = false) =
    waitUntil(15_000) { shows(text, substring) }

fun AppRule.waitGone(text: String) = waitUntil(15_000) { !shows(text) }

/** A tap on the page (on [onText]) shows the reader's bars, unless they show already. */
fun AppRule.showBars(onText: String) {
    if (onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isEmpty()) {
        onNodeWithText(onText).performClick()
        waitUntil(10_000) { onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
    }
}

/** A tap on the page (on [onText]) hides the top bar and the player, if they show. */
fun AppRule.hideBars(onText: String) {
    fun anyBar() = onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() ||
        onAllNodesWithContentDescription("Previous").fetchSemanticsNodes().isNotEmpty()
    repeat(2) { if (anyBar()) { onNodeWithText(onText).performClick(); waitForIdle() } }
    check(!anyBar()) { "bars still show" }
}

/** How the text of a node is laid out now (font family, size, colour). */
fun SemanticsNodeInteraction.layout(): TextLayoutResult {
    val results = mutableListOf<TextLayoutResult>()
    fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
    return results.first()
}

/** Runs [body]; on a failure prints the screen's nodes and saves a screenshot named [name]. */
fun AppRule.dumpOnFailure(name: String, body: () -> Unit) {
    try { body() } catch (e: Throwable) {
        runCatching {
            onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().indices.forEach {
                println(onAllNodes(androidx.compose.ui.test.isRoot())[it].printToString())
            }
        }
        runCatching { com.NortaRel.ai.Screenshots.save(com.NortaRel.ai.Screenshots.pixelCopy(activity), "$name.png") }
        throw e
    }
}
