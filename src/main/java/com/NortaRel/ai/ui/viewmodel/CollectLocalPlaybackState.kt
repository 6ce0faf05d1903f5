package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.LocalDeviceTtsService

internal suspend fun ReaderViewModel.collectLocalPlaybackState(service: LocalDeviceTtsService) {
        // Suspends while collecting; cancel the calling coroutine to stop mirroring.
        service.state.collect(LocalNarrationStateCollector(this))
    }
