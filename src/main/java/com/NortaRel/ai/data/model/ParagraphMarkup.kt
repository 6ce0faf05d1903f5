/*
 * Holds one paragraph's speaker, emotion and text, defaulting to the author speaker and neutral
 * emotion.
 */
package com.NortaRel.ai.data.model

data class ParagraphMarkup(
    val index: Int,
    val speaker: String = "Автор",
    val emotion: String = "neutral",
    val text: String = ""
)
