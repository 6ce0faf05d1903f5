/*
 * Resolves one upcoming page's text and, if it is not blank, asks the audio player to prefetch
 * that page. Exceptions are caught here rather than passed to the caller.
 */
package com.NortaRel.ai.ui.viewmodel

import android.util.Log

import com.NortaRel.ai.data.repository.InsufficientBalanceException

internal suspend fun processAheadPage(model: PdfReaderViewModel, idx: Int) {
    try {
        val t = model.resolvePage(idx)
        if (t.isNotBlank()) model.audioPlayer?.prefetchPage(idx)
    } catch (e: InsufficientBalanceException) {
        // A balance failure is reported through the narration status instead of only being logged.
        model._narrationStatus.value = NarrationStatus.InsufficientBalance
    } catch (e: Exception) {
        Log.w(model.TAG, "processAhead[$idx] error: ${e.message}")
    }
}
