/*
 * Holds a PDF's title, author, subject and keywords, each defaulting to empty.
 */
package com.NortaRel.ai.data.repository

data class PdfDocInfo(
    val title: String = "",
    val author: String = "",
    val subject: String = "",
    val keywords: String = "",
)
