/*
 * Describes one page group: whether it holds images, its (paragraph index, text) items and the
 * first paragraph index.
 */
package com.NortaRel.ai.ui.screens

data class PageGroup(val isImg: Boolean, val items: List<Pair<Int, String>>, val startParaIdx: Int)
