/*
 * Holds the fixed color constants for the three reading modes, all fully opaque. Theme.kt builds
 * both the Material color schemes and the ReaderColors values from these fields.
 */
package com.NortaRel.ai.ui.theme

import androidx.compose.ui.graphics.Color

object BookColors {
    // Sepia — тёплый бежевый, как бумага
    val sepiaBackground   = Color(0xFFF5ECD7)
    val sepiaSurface      = Color(0xFFEFE0C4)
    val sepiaText         = Color(0xFF3B2A1A)
    val sepiaSecondary    = Color(0xFF7A5C3E)
    val sepiaPrimary      = Color(0xFF8B6340)
    /**
     * Also serves as primaryContainer in the sepia Material scheme.
     */
    val sepiaHighlight    = Color(0xFFFFE08A)
    val sepiaTopBar       = Color(0xFFE8D5B0)
    val sepiaPlayerBg     = Color(0xFFEAD5A8)
    val sepiaDivider      = Color(0xFFCFBDA0)

    // White — чистый белый
    val whiteBackground   = Color(0xFFFFFFFF)
    /**
     * The white and night groups define fewer roles than sepia, and Theme.kt fills the missing
     * ones with inline literals.
     */
    val whiteSurface      = Color(0xFFF5F5F5)
    val whiteText         = Color(0xFF1A1A1A)
    val whitePrimary      = Color(0xFF6B4C2A)

    // Night — тёмная
    val nightBackground   = Color(0xFF1A1510)
    val nightSurface      = Color(0xFF252015)
    val nightText         = Color(0xFFD4C4A8)
    val nightPrimary      = Color(0xFFB8956A)
    val nightTopBar       = Color(0xFF1F1A12)
    val nightPlayerBg     = Color(0xFF201A10)
}
