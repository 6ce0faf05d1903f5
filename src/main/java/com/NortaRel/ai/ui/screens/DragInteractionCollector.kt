/*
 * Each interaction sent to this collector is checked once, and only a drag start changes the
 * shared tracking flag, so every other interaction is ignored.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

// Turns tracking off when the user starts dragging the pager.
internal class DragInteractionCollector(
    private val isTracking: MutableState<Boolean>
) : FlowCollector<Interaction> {

    override suspend fun emit(value: Interaction) {
        when {
            // This writes only while tracking is on, so repeated drag starts leave the state
            // untouched.
            value is DragInteraction.Start && isTracking.value -> {
                isTracking.value = false
            }
        }
    }
}
