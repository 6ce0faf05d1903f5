/*
 * Mirrors each emitted playback state into the view model, runs look-ahead processing once per new
 * current index, and derives the narration status from the playing, provider-error and loading
 * flags.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackStateCollector(
    private val model: PdfReaderViewModel,
) : FlowCollector<PlaybackState> {
    /**
     * Starts at -1, so the first emitted index other than -1 triggers processAhead.
     */
    private var lastNarrated = -1

    override suspend fun emit(value: PlaybackState) {
        model._playbackState.value = value
        if (value.currentIndex != lastNarrated) {
            lastNarrated = value.currentIndex
            model.processAhead(value.currentIndex)
        }
        when {
            value.isPlaying -> model._narrationStatus.value = NarrationStatus.Playing
            value.stoppedOnProviderError -> {
                model._narrationStatus.value = NarrationStatus.Error(
                    value.error ?: "Синтез речи недоступен.",
                )
            }
            // A stop that is neither loading nor a provider error turns Playing into Paused and
            // leaves other statuses unchanged.
            !value.isLoading && model._narrationStatus.value == NarrationStatus.Playing -> {
                model._narrationStatus.value = NarrationStatus.Paused
            }
        }
    }
}
