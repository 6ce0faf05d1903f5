/*
 * Two reading modes, named for scrolling and for paging.
 */
package com.NortaRel.ai.ui.screens

enum class ReadingMode { SCROLL, PAGE }
