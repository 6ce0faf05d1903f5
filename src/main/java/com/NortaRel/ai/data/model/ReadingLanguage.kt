/*
 * Describes a reading language, whose displayName joins the flag and Russian name with a space.
 */
package com.NortaRel.ai.data.model

data class ReadingLanguage(
    val code: String,
    val nameRu: String, // Russian name
    val nameNative: String, // Native name
    val flag: String
) {
    val displayName: String get() = "$flag $nameRu"
}
