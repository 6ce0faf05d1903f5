/*
 * Pairs a chapter title with the paragraph index where it starts.
 */
package com.NortaRel.ai.data.model

data class BookChapter(
    val title: String,
    val paragraphIndex: Int,
)
