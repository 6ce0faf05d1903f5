/*
 * Content-type function that returns null for every item, whatever item it gets.
 */
package com.NortaRel.ai.ui.screens

private object CollectionsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
