/*
 * Copies each local speech PlaybackState into ReaderViewModel's playback state, paragraph index
 * and narration status. The status is chosen in order: provider error, then playing, then loading
 * (shown as preparing), otherwise paused. A stopped service therefore always ends as Paused, even
 * if nothing was playing.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class LocalNarrationStateCollector(
    private val viewModel: ReaderViewModel
) : FlowCollector<PlaybackState> {
        override suspend fun emit(value: PlaybackState) {
            viewModel._playbackState.value = value
            viewModel._currentParagraphIndex.value = value.currentIndex
            viewModel._narrationStatus.value = when {
                value.stoppedOnProviderError -> NarrationStatus.Error(value.error ?: "Локальный синтез речи недоступен.")
                value.isPlaying -> NarrationStatus.Playing
                value.isLoading -> NarrationStatus.PreparingFirst("Подготовка локального синтеза...")
                else -> NarrationStatus.Paused
            }
        }
    }
