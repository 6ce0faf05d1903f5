/*
 * Holds one book and its open callback; invoking the object passes that book to it.
 */
package com.NortaRel.ai.ui.screens

import com.NortaRel.ai.data.model.Book

internal class OpenBookAction(
    private val onOpenBook: (Book) -> Unit,
    private val book: Book
) : () -> Unit {

    override fun invoke() {
        onOpenBook(book)
    }
}
