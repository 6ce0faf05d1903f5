/*
 * Holds one book and its callback; invoking the object passes that book to the callback.
 */
package com.NortaRel.ai.ui.screens

import com.NortaRel.ai.data.model.Book

internal class AddToCollectionAction(
    private val onAddToCollection: (Book) -> Unit,
    private val book: Book
) : () -> Unit {

    override fun invoke() {
        onAddToCollection(book)
    }
}
