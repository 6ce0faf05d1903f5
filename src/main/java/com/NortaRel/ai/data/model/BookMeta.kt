/*
 * Book metadata where only title and author must be given; every other field has a default, with
 * fileSize starting at zero.
 */
package com.NortaRel.ai.data.model

data class BookMeta(
    val title: String,
    val author: String,
    val series: String = "",
    val seriesNumber: String = "",
    val genre: String = "",
    val language: String = "",
    val annotation: String = "",
    val coverBase64: String = "",
    val fileSize: Long = 0,
    val filePath: String = ""
)
