package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PlaybackState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackStateCollector(
    private val model: PdfReaderViewModel,
    private val lastNarrated: Ref.IntRef,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        model._playbackState.value = value
        // processAhead runs only when the index changes, so repeated emissions for the same item
        // don't call it again.
        if (value.currentIndex != lastNarrated.element) {
            lastNarrated.element = value.currentIndex
            model.processAhead(value.currentIndex)
        }
        when {
            value.isPlaying -> model._narrationStatus.value = NarrationStatus.Playing
            value.stoppedOnProviderError -> {
                model._narrationStatus.value = NarrationStatus.Error(
                    value.error ?: "Синтез речи недоступен.",
                )
            }
            // Mirrors collectLocalPlaybackState: only a non-loading state turns Playing into
            // Paused; Error and other statuses are kept.
            !value.isLoading && model._narrationStatus.value == NarrationStatus.Playing -> {
                model._narrationStatus.value = NarrationStatus.Paused
            }
        }
    }
}
