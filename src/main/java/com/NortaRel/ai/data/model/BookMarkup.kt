/*
 * Ties character and paragraph markup to one book path; isComplete starts false.
 */
package com.NortaRel.ai.data.model

data class BookMarkup(
    val bookPath: String,
    val characters: List<Character> = emptyList(),
    val paragraphs: List<ParagraphMarkup> = emptyList(),
    val isComplete: Boolean = false
)
