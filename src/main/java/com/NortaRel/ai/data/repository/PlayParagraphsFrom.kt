/*
 * Runs as an extension on AudioPlayer, reading its paragraphs and writing its shared _state,
 * consecutiveFailures counter and prefetchJob. The failure counter carries across paragraphs and
 * is cleared only after a paragraph streams successfully, so a successful prepare alone does not
 * reset it.
 */
package com.NortaRel.ai.data.repository

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sequential paragraph playback loop with preparation, prefetch, streaming
 * and error handling.
 *
 * Each iteration:
 * 1. Skip check
 * 2. Text readiness + cleaning
 * 3. prepareParagraph
 * 4. Prefetch next paragraphs
 * 5. Stream playback
 * 6. Error handling with consecutive-failure guard
 */
internal suspend fun AudioPlayer.playParagraphsFrom(
    launchScope: CoroutineScope,
    fromIdx: Int
) {
    var idx = fromIdx
    // Cancelling launchScope ends the loop without changing state; the end-of-list check below
    // then does not fire.
    while (idx < paragraphs.size && launchScope.isActive) {
        if (isSkippable(idx)) {
            idx++
            continue
        }

        // isLoading stays true while waiting for text and preparing; fromCache is cleared until
        // the prepare result is known.
        _state.value = _state.value.copy(currentIndex = idx, isLoading = true, fromCache = false)
        awaitNormalizedText(idx)

        val cleanText = cleanText(idx)
        if (cleanText.isBlank()) {
            idx++
            continue
        }

        // 1. Prepare paragraph; on failure the same paragraph is retried after a pause
        val prepared = prepareParagraph(idx, cleanText)
        // idx is not advanced, so continue retries the same paragraph; prepare and stream failures
        // share one counter.
        if (!prepared.success) {
            consecutiveFailures++
            Log.w(TAG, "Prepare failed for para $idx (consecutive=$consecutiveFailures)")
            if (consecutiveFailures < MAX_CONSECUTIVE_FAILURES) {
                delay(2000)
                continue
            }
            _state.value = _state.value.copy(
                isPlaying = false, isLoading = false,
                error = "Ошибка синтеза речи. Проверьте соединение и баланс."
            )
            break
        }
        _state.value = _state.value.copy(fromCache = prepared.fromCache)

        // 2. Prefetch next paragraphs in background
        val prefetchRange = (idx + 1 until minOf(idx + 4, paragraphs.size))
            .filter { !isSkippable(it) && isReadyToSynth(it) }
        if (prefetchRange.isNotEmpty()) {
            // The previous prefetch is replaced. The range covers at most the three following
            // paragraphs, e.g. idx 5 with 7 paragraphs gives only 6.
            prefetchJob?.cancel()
            prefetchJob = scope.launch(Dispatchers.IO) {
                prefetchRange(prefetchRange, this@playParagraphsFrom)
            }
        }

        // 3. Stream and play the current paragraph
        _state.value = _state.value.copy(
            isPlaying = !manuallyPaused, currentIndex = idx,
            isLoading = false, fromCache = prepared.fromCache
        )
        val played = playStreamUrl(idx)
        // A failed stream also retries the same paragraph, after a shorter pause than a failed
        // prepare.
        if (!played) {
            consecutiveFailures++
            Log.w(TAG, "Stream failed for para $idx (consecutive=$consecutiveFailures)")
            if (consecutiveFailures < MAX_CONSECUTIVE_FAILURES) {
                delay(1500)
                continue
            }
            _state.value = _state.value.copy(
                isPlaying = false, isLoading = false,
                error = "Ошибка воспроизведения. Попробуйте позже."
            )
            break
        }
        // Only a fully played paragraph resets the failure count and moves on.
        consecutiveFailures = 0
        idx++
    }
    // True only after running past the last paragraph; error breaks have already set isPlaying
    // false.
    if (idx >= paragraphs.size) {
        _state.value = _state.value.copy(isPlaying = false)
    }
}
