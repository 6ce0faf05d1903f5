/*
 * Animates the pager one page forward, but does nothing while isTracking is true or when the
 * current page is already the last.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState, isTracking: androidx.compose.runtime.MutableState<Boolean>) {
        if (!isTracking.value) {
            if (pagerState.currentPage < pagerState.pageCount - 1) {
                pagerState.animateScrollToPage(pagerState.currentPage + 1)
            }
        }
    }
