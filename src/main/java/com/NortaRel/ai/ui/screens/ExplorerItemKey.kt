/*
 * Maps a list index to the key of items[index]; the index must be within items.
 */
package com.NortaRel.ai.ui.screens

private class ExplorerItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {

    override fun invoke(index: Int) = key.invoke(items[index])
}
