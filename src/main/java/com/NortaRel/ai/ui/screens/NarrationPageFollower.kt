package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.NortaRel.ai.ui.viewmodel.NarrationStatus

import kotlinx.coroutines.delay

// While narration is active and tracking is on, uses a pending page if one is set;
// otherwise waits 300 ms and follows the page holding the current paragraph.
private suspend fun followNarrationPage(
    allPages: List<Pair<Int, List<Pair<Int, String>>>>,
    pagerState: PagerState,
    narrationStatus: State<NarrationStatus>,
    isTracking: MutableState<Boolean>,
    pendingNarrationPage: MutableIntState,
    currentParaIndex: State<Int>
) {
    val status = narrationStatus.value
    // Any status other than Idle or Error counts as active here, so this covers more states than
    // the Playing/PreparingFirst check.
    if (status is NarrationStatus.Idle || status is NarrationStatus.Error || !isTracking.value) return

    // A pending page is used as is and reset to -1 so it is consumed once.
    val targetPage = pendingNarrationPage.intValue
        .takeIf { it >= 0 }
        ?.also { pendingNarrationPage.intValue = -1 }
        ?: run {
            // The wait happens only when no pending page was set.
            delay(300)
            allPages.indexOfLast {
                it.first >= 0 && it.first <= currentParaIndex.value
            }.takeIf { it >= 0 }
        }

    // Null means no page matched.
    if (targetPage != null && targetPage != pagerState.currentPage) {
        pagerState.animateScrollToPage(targetPage)
    }
}
