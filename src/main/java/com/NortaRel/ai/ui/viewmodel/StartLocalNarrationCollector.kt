/*
 * Copies each emitted playback state into the model and works out the narration status from it.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class StartLocalNarrationCollector(
    private val model: PdfReaderViewModel,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        model._playbackState.value = value
        // A provider error outranks playing, and playing outranks loading. Any other state counts
        // as paused.
        model._narrationStatus.value = when {
            value.stoppedOnProviderError -> NarrationStatus.Error(
                value.error ?: "Локальный синтез речи недоступен."
            )
            value.isPlaying -> NarrationStatus.Playing
            value.isLoading -> NarrationStatus.PreparingFirst("Подготовка локального синтеза...")
            else -> NarrationStatus.Paused
        }
    }
}
