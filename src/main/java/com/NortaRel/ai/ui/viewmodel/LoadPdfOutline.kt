/*
 * Returns the source's extracted outline as book chapters, with no further processing.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.repository.PdfDocumentSource

internal fun loadPdfOutline(source: PdfDocumentSource): List<BookChapter> = source.extractOutline()
