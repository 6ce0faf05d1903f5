/*
 * Forwards each emitted page index to the view model, then reports progress through the document.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.State
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel
import kotlinx.coroutines.flow.FlowCollector

private class PageShownProgressCollector(
    private val vm: PdfReaderViewModel,
    private val onProgressUpdate: (Float) -> Unit,
    private val pageCount: State<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        vm.onPageShown(value)
        // Adding one makes the last index of pageCount report exactly 1, and the first report
        // 1/pageCount.
        onProgressUpdate((value + 1f) / pageCount.value)
    }
}
