/*
 * Consumes a one-shot paragraph request: a negative value means nothing is pending, and -1 is
 * written back even when no page matched.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

// Scrolls to the page holding the requested paragraph, then clears the request.
private suspend fun navigateToPageTarget(
    allPages: List<Pair<Int, List<Pair<Int, String>>>>,
    pagerState: PagerState,
    pageNavTarget: MutableIntState
) {
    if (pageNavTarget.intValue < 0) return

    val targetIdx = pageNavTarget.intValue
    // Finds the last page starting at or before the target paragraph, ignoring negative starts.
    val targetPage = allPages.indexOfLast { it.first >= 0 && it.first <= targetIdx }
    if (targetPage >= 0) {
        pagerState.animateScrollToPage(targetPage)
    }
    // This runs only after the animated scroll returns, so a cancelled scroll leaves the request
    // set.
    pageNavTarget.intValue = -1
}
