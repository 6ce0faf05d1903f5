/*
 * Every interaction from the pager's source goes to a collector that can switch tracking off, and
 * this suspends for as long as collection runs.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

// Watches the pager's interactions for user drags.
private suspend fun trackDragInteractions(
    pagerState: PagerState,
    isTracking: MutableState<Boolean>
) {
    pagerState.interactionSource.interactions.collect(DragInteractionCollector(isTracking))
}
