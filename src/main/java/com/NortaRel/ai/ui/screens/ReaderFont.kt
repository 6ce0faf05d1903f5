/*
 * Reader font choices, each pairing a display label with the Compose font family it selects.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.ui.text.font.FontFamily

enum class ReaderFont(val label: String, val family: FontFamily) {
    SERIF("Serif",     FontFamily.Serif),
    SANS ("Sans-Serif", FontFamily.SansSerif),
    MONO ("Mono",      FontFamily.Monospace),
}
