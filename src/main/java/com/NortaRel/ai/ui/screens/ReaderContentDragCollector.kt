package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Реагирует на начало перетаскивания, сбрасывая флаг isTracking. */
private class ReaderContentDragCollector(
    private val isTracking: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only a drag start while tracking is on is handled. Other interactions leave the flag
        // untouched.
        if (isTracking.value && value is DragInteraction.Start) {
            isTracking.value = false
        }
    }
}
