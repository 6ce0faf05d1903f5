/*
 * Mirrors remote player PlaybackState into ReaderViewModel and keeps the playback service
 * notification in step with play and pause.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerStateCollector(
    private val viewModel: ReaderViewModel
) : FlowCollector<PlaybackState> {
        override suspend fun emit(value: PlaybackState) {
            viewModel._playbackState.value = value
            viewModel._currentParagraphIndex.value = value.currentIndex
            // Every paragraph seen loading or playing is added to cachedAudioSet. Nothing here
            // ever removes an entry.
            if (value.isPlaying || value.isLoading) viewModel.cachedAudioSet.add(value.currentIndex)
            if (value.isPlaying) {
                viewModel._narrationStatus.value = NarrationStatus.Playing
                viewModel.syncServiceNotification(true)
            }
            // A provider error sets Error and stops the playback service. Otherwise an idle player
            // turns Playing into Paused and updates the notification, leaving statuses such as
            // Error or PreparingFirst untouched.
            if (value.stoppedOnProviderError) {
                viewModel._narrationStatus.value = NarrationStatus.Error(value.error ?: "Синтез речи недоступен. Проверьте настройки голоса.")
                viewModel.stopPlaybackService()
            } else if (!value.isPlaying && !value.isLoading) {
                if (viewModel._narrationStatus.value == NarrationStatus.Playing) {
                    viewModel._narrationStatus.value = NarrationStatus.Paused
                    viewModel.syncServiceNotification(false)
                }
            }
        }
    }
