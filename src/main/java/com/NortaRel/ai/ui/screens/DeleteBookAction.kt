/*
 * Holds one book and its delete callback; invoking the object passes that book to it.
 */
package com.NortaRel.ai.ui.screens

import com.NortaRel.ai.data.model.Book

internal class DeleteBookAction(
    private val onDeleteBook: (Book) -> Unit,
    private val book: Book
) : () -> Unit {

    override fun invoke() {
        onDeleteBook(book)
    }
}
