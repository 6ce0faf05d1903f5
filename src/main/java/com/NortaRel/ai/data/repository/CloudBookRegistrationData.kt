/*
 * Carries a local book's path, metadata, optional hash and size, with chapters and paragraph count
 * defaulting to empty and zero.
 */
package com.NortaRel.ai.data.repository

data class CloudBookRegistrationData(
    val localPath: String,
    val title: String,
    val author: String,
    val language: String,
    val fileHash: String?,
    val fileSizeBytes: Long,
    val chapters: List<Triple<String, Int, Int>> = emptyList(),
    val totalParagraphs: Int = 0
)
