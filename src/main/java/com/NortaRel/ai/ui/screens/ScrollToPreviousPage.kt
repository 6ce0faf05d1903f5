package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager one page back, but does nothing while isTracking is true or when the current
 * page is the first.
 */
internal suspend fun scrollToPreviousPage(pagerState: PagerState, isTracking: androidx.compose.runtime.MutableState<Boolean>) {
        if (!isTracking.value) {
            if (pagerState.currentPage > 0) {
                pagerState.animateScrollToPage(pagerState.currentPage - 1)
            }
        }
    }
