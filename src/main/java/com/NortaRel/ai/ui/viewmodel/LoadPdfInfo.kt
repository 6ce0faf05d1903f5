/*
 * Returns the document info from the given PDF source, unchanged.
 */
package com.NortaRel.ai.ui.viewmodel

import com.NortaRel.ai.data.repository.PdfDocInfo
import com.NortaRel.ai.data.repository.PdfDocumentSource

internal fun loadPdfInfo(source: PdfDocumentSource): PdfDocInfo = source.getDocInfo()
