/*
 * Maps the narrated paragraph to a pager page by each page's starting paragraph number, then
 * animates there while narration drives the view.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.NortaRel.ai.ui.viewmodel.NarrationStatus

// While narration is playing or preparing and tracking is on, scrolls to the page holding the current paragraph.
private suspend fun syncPagerToNarration(
    allPages: List<Pair<Int, List<Pair<Int, String>>>>,
    pagerState: PagerState,
    narrationStatus: State<NarrationStatus>,
    isTracking: MutableState<Boolean>,
    currentParaIndex: State<Int>
) {
    if (!(narrationStatus.value is NarrationStatus.Playing ||
            narrationStatus.value is NarrationStatus.PreparingFirst) ||
        !isTracking.value) {
        return
    }

    // Picks the last page starting at or before the paragraph: starts 0, 4, 9 with paragraph 6
    // give page 1, and pages with negative starts are skipped.
    val targetPage = allPages.indexOfLast {
        it.first >= 0 && it.first <= currentParaIndex.value
    }

    if (targetPage >= 0 && targetPage != pagerState.currentPage) {
        pagerState.animateScrollToPage(targetPage)
    }
}
