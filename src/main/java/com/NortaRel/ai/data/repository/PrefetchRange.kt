/*
 * Asks the audio player to prefetch each paragraph index of the range, in list order, while the
 * coroutine scope is active.
 */
package com.NortaRel.ai.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.prefetchRange(
    range: List<Int>,
    audioPlayer: AudioPlayer
) {
    for (nextIdx in range) {
        // After cancellation the loop still runs to the end but skips every remaining index, and
        // an empty range does nothing.
        if (isActive) {
            audioPlayer.prefetchParagraph(nextIdx)
        }
    }
}
