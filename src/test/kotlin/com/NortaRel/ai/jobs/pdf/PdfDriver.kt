package com.NortaRel.ai.jobs.pdf

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import com.NortaRel.ai.AppRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** waitUntil that also runs the main looper, its clock too (the view models' coroutines post and delay there). */
fun AppRule.waitFor(ms: Long, condition: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

fun AppRule.waitForText(text: String) =
    waitFor(30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** A page is shown once rendered: its image carries "Страница n". */
fun AppRule.waitForPage(n: Int) =
    waitFor(20_000) { onAllNodesWithContentDescription("Страница $n").fetchSemanticsNodes().isNotEmpty() }
