package com.NortaRel.ai.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Prepares up to two pages after the current one in parallel.
internal fun processAhead(scope: CoroutineScope, model: PdfReaderViewModel, currentIndex: Int, total: Int) {
    for (offset in 1..2) {
        val idx = currentIndex + offset
        // Stops at the last page: currentIndex 8 with total 10 launches only page 9.
        if (idx >= total) break
        scope.launch { processAheadPage(model, idx) }
    }
}
