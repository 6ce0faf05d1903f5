/*
 * Syncs the scrolling list to the pager by jumping to the first paragraph index stored for the
 * current page.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

/**
 * В постраничном режиме прокручивает ленту к первому параграфу
 * текущей страницы.
 */
private suspend fun readerContentScrollToPage(
    allPages: List<Pair<Int, List<Pair<Int, String>>>>,
    pagerState: PagerState,
    listState: LazyListState,
    readingMode: MutableState<ReadingMode>
) {
    // A current page outside allPages, including an empty list, ends the call with no scroll.
    val firstParaIdx = allPages.getOrNull(pagerState.currentPage)?.first ?: return
    // A page starting at paragraph 0 causes no jump.
    if (readingMode.value == ReadingMode.PAGE && firstParaIdx > 0) {
        listState.scrollToItem(firstParaIdx)
    }
}
