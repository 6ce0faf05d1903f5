/*
 * Opens the model's book path as a PDF source, using the application context.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PdfDocumentSource

internal fun loadPdfSource(model: PdfReaderViewModel): PdfDocumentSource =
    PdfDocumentSource.open(model.context.applicationContext, model.bookPath)
