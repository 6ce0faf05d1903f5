/*
 * Extracts and cleans each page's text in page order, using a fixed placeholder message when the
 * cleaned text is blank.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PdfDocumentSource

internal suspend fun PdfReaderViewModel.collectPageTexts(
    document: PdfDocumentSource,
): List<String> = (0 until document.pageCount).map { index ->
    cleanPageText(document.extractPageText(index)).ifBlank { "Страница без текстового слоя." }
}
