/*
 * Maps a list index to the content type of items[index]; the index must be within items.
 */
package com.NortaRel.ai.ui.screens

private class ExplorerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType.invoke(items[index])
}
