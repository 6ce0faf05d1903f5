/*
 * Immutable book record keyed by path and format; every other field has a default (not favourite,
 * zero progress and open time, empty strings).
 */
package com.NortaRel.ai.data.model

data class Book(
    val title: String,
    val author: String,
    val path: String,
    val format: BookFormat,
    val isFavorite: Boolean = false,
    val progress: Float = 0f,
    val lastOpenedMs: Long = 0L,
    val coverBase64: String = "",
    val series: String = "",
    val seriesNumber: String = "",
    val genre: String = "",
)
