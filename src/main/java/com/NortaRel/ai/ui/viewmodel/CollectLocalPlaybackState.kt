/*
 * Feeds a local speech service's playback state into a reader view model, suspending in collect
 * and updating the model on every emission. The reader variant hands each emission to
 * LocalNarrationStateCollector, while the PDF variant maps it inline.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.LocalDeviceTtsService

internal suspend fun ReaderViewModel.collectLocalPlaybackState(service: LocalDeviceTtsService) {
        service.state.collect(LocalNarrationStateCollector(this))
    }

internal suspend fun PdfReaderViewModel.collectLocalPlaybackState(service: LocalDeviceTtsService) {
    service.state
        .collect { localState ->
            _playbackState.value = localState

            // Playing takes precedence over a provider error. Playing becomes Paused only after
            // loading has stopped. A state that is still loading leaves the status as it is.
            when {
                localState.isPlaying -> {
                    _narrationStatus.value = NarrationStatus.Playing
                }
                localState.stoppedOnProviderError -> {
                    _narrationStatus.value = NarrationStatus.Error(
                        localState.error ?: "Синтез речи недоступен.",
                    )
                }
                !localState.isLoading && _narrationStatus.value == NarrationStatus.Playing -> {
                    _narrationStatus.value = NarrationStatus.Paused
                }
            }
        }
}
