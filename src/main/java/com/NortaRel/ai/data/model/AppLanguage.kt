/*
 * Holds one language's code, native name, flag and English name; when the English name is omitted
 * it copies the native name.
 */
package com.NortaRel.ai.data.model

data class AppLanguage(
    val code: String,
    val nameNative: String,
    val flag: String,
    val nameEnglish: String = nameNative,
)
