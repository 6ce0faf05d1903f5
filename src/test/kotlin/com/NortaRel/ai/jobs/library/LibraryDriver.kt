package com.NortaRel.ai.jobs.library

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.AppRule
import java.io.File

/** Test-only steps over the library screens (Home / Library). */
internal val context: Context get() = ApplicationProvider.getApplicationContext()

/** A folder the test makes its books in. */
internal fun bookDir(name: String = "picked"): File = File(context.cacheDir, name).apply { mkdirs() }

private val noLabel = SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
    SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

/** Waits until [text] shows (substring). */
internal fun AppRule.waitFor(text: String, ms: Long = 30_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [text] no longer shows. */
internal fun AppRule.waitGone(text: String, ms: Long = 30_000) =
    waitUntil(ms) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

internal fun AppRule.click(text: String) {
    // tabs and rows may lie outside the visible part of their row/list
    onNodeWithText(text, false, false, true).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** The unlabelled "⋮" button of the book row (or collection header) that shows [title]. */
internal fun AppRule.openMenuOf(title: String) {
    onNode(hasClickAction() and noLabel and hasParent(hasText(title, substring = false))).performClick()
    waitForIdle()
}

/** The top bar's sort button (unlabelled; the topmost unlabelled button). */
internal fun AppRule.sortBy(label: String) {
    val buttons = onAllNodes(hasClickAction() and noLabel).fetchSemanticsNodes()
    val top = buttons.minBy { it.boundsInRoot.top }
    onAllNodes(hasClickAction() and noLabel)[buttons.indexOf(top)].performClick()
    waitForIdle()
    click(label)
}

/** Titles in their on-screen order (top to bottom). */
internal fun AppRule.orderOf(vararg titles: String): List<String> =
    titles.sortedBy { onNodeWithText(it, false, false, true).fetchSemanticsNode().boundsInRoot.top }
