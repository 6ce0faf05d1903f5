/*
 * Holds a paragraph index together with a short text preview.
 */
package com.NortaRel.ai.ui.screens

data class Bookmark(val paragraphIndex: Int, val preview: String)
