/*
 * Publishes where reading rests: the current page's starting paragraph goes to shared state, to
 * preferences and, as a fraction, to the progress callback.
 */
package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.core.content.edit

// Stores the first paragraph of the current page and reports reading progress.
private fun saveReadingProgress(
    allPages: List<Pair<Int, List<Pair<Int, String>>>>,
    pagerState: PagerState,
    readingPrefs: SharedPreferences,
    onProgressUpdate: (Float) -> Unit,
    currentPageFirstPara: MutableIntState,
    displayParagraphs: State<List<String>>
) {
    val restedPage = pagerState.currentPage
    // An out-of-range page falls back to 0, and a negative start is still published but neither
    // saved nor reported.
    val restedIdx = allPages.getOrNull(restedPage)?.first ?: 0
    currentPageFirstPara.intValue = restedIdx
    if (restedIdx >= 0) {
        readingPrefs.edit(commit = false) {
            putInt("lastPara", restedIdx)
        }
        // Paragraph 30 of 120 reports 0.25, and zero paragraphs reports nothing.
        displayParagraphs.value.size.let { total ->
            if (total > 0) onProgressUpdate(restedIdx.toFloat() / total)
        }
    }
}
