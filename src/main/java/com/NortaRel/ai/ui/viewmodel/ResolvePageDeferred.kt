/*
 * Hands page text resolution straight to the model's internal resolver.
 */
package com.NortaRel.ai.ui.viewmodel

internal suspend fun resolvePageDeferred(model: PdfReaderViewModel, index: Int): String =
    model.resolvePageInternal(index)
