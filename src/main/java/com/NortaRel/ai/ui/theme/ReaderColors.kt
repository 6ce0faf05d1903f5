/*
 * Bundles the colors of one reading mode for reader screens, plus an isDark flag; readerColors in
 * Theme.kt builds one for each ReaderTheme.
 */
package com.NortaRel.ai.ui.theme

import androidx.compose.ui.graphics.Color

data class ReaderColors(
    val background: Color,
    val surface: Color,
    val text: Color,
    val secondaryText: Color,
    val primary: Color,
    val highlight: Color,
    val topBar: Color,
    val playerBg: Color,
    val divider: Color,
    val isDark: Boolean
)
