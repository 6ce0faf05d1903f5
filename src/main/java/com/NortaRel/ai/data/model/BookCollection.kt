/*
 * Named group that refers to books by path strings, not Book objects.
 */
package com.NortaRel.ai.data.model

data class BookCollection(
    val id: String,
    val name: String,
    val bookPaths: List<String>,
)
