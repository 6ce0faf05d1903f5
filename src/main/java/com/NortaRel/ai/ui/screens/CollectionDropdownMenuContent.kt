/*
 * Builds the body of a collection's menu. Clicking the one item first sets the shared showColMenu
 * state to false, which closes the menu. It then passes the collection's id to onDeleteCollection.
 * The label comes from the AppStrings passed in.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.BookCollection

// Content of a collection's dropdown menu: a single "delete collection" entry.
internal class CollectionDropdownMenuContent(
    private val onDeleteCollection: (String) -> Unit,
    private val col: BookCollection,
    private val s: AppStrings,
    private val showColMenu: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // The click lambda is remembered and rebuilt only when onDeleteCollection or col changes.
        // showColMenu is not a key, so it stays the state object captured when the lambda was
        // built.
        val onClick =
            remember(onDeleteCollection, col) { collectionDeleteAction(onDeleteCollection, col, showColMenu) }
        // The icon has a null contentDescription, so accessibility services read only the label
        // text.
        DropdownMenuItem(
            text = { CollectionDeleteLabel(s) },
            onClick = onClick,
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        )
    }
}

/**
 * Closes the collection's menu, then deletes the collection by its id.
 */
private fun collectionDeleteAction(
    onDeleteCollection: (String) -> Unit,
    col: BookCollection,
    showColMenu: MutableState<Boolean>
): () -> Unit = {
    showColMenu.value = false
    onDeleteCollection(col.id)
}

/**
 * Shows s.dlgDeleteCollection as the item's text.
 */
@Composable
private fun CollectionDeleteLabel(s: AppStrings) {
    Text(s.dlgDeleteCollection)
}
