/*
 * Immutable snapshot of playback flags, the current index, an error message and whether cached
 * data or a provider error applied.
 */
package com.NortaRel.ai.data.repository

data class PlaybackState(
    val isPlaying: Boolean = false,
    val currentIndex: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val fromCache: Boolean = false,
    val stoppedOnProviderError: Boolean = false,
)
