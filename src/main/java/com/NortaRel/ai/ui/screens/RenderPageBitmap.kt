/*
 * Clears the produced bitmap, then fills it with the view model's render of the page at the given
 * width.
 */
package com.NortaRel.ai.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel

internal suspend fun ProduceStateScope<Bitmap?>.renderPageBitmap(vm: PdfReaderViewModel, index: Int, widthPx: Int) {
    value = null
    value = vm.renderPage(index, widthPx)
}
