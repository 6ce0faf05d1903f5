package com.NortaRel.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app from MainActivity as a user does (test-only). Use with
 * `@get:Rule val app = createAndroidComposeRule<MainActivity>()`.
 */
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** The first start asks for the location permission; "Не разрешать" closes the dialog. */
fun AppRule.closeRegionDialog() {
    waitForIdle()
    if (onAllNodesWithText("Не разрешать").fetchSemanticsNodes().isNotEmpty()) {
        onNodeWithText("Не разрешать").performClick()
        waitForIdle()
    }
}

/** The library's "add book" opens the document picker; it answers with [file], then waits for [shows]. */
fun AppRule.pickBook(file: File, addLabel: String, shows: String) {
    pickUri(Uri.fromFile(file), addLabel)
    waitUntil(10_000) { onAllNodesWithText(shows, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** The library's "add book" opens the document picker; it answers with [uri]. */
fun AppRule.pickUri(uri: Uri, addLabel: String) {
    onNodeWithText(addLabel, false, false, true).performClick()
    waitForIdle()
    val shadow = shadowOf(activity)
    val started = shadow.nextStartedActivityForResult ?: error("no document picker started")
    shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
}
