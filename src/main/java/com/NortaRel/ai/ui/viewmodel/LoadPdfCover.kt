package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PdfDocumentSource

// Renders the first page as the cover; any failure yields an empty string.
internal suspend fun loadPdfCover(source: PdfDocumentSource): String = runCatching {
    // runCatching catches every Throwable, so callers never see an exception.
    source.renderPageAsJpegBase64(0, 600, 70)
}.getOrNull() ?: ""
