/*
 * Pairs text with its speaker; the speaker falls back to a fixed label.
 */
package com.NortaRel.ai.data.model

data class TextFragment(
    val text: String,
    val speaker: String = "Автор"
)
