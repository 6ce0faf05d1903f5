/*
 * Holds a loaded book's title, author and full text, with paragraphs, chapters and metadata
 * optional.
 */
package com.NortaRel.ai.data.model

data class BookLoadResult(
    val title: String,
    val author: String,
    val content: String,
    val paragraphs: List<String> = emptyList(),
    val chapters: List<BookChapter> = emptyList(),
    val meta: BookMeta? = null
)
