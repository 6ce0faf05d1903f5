/*
 * Turns a ReaderTheme into two color sets and supplies both to the UI: a Material ColorScheme for
 * standard components, and a ReaderColors value for reader roles such as top bar, player
 * background and highlight. NortaRelTheme picks the scheme with a when, calls readerColors for the
 * second set, then provides that through LocalReaderColors around MaterialTheme. Content can read
 * either MaterialTheme.colorScheme or LocalReaderColors.current. The three schemes are built once
 * as top-level values, while readerColors creates a new ReaderColors on every call.
 */
package com.NortaRel.ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Default matches NortaRelTheme's default, so content outside any provider still gets sepia.
 */
val LocalReaderColors = compositionLocalOf { readerColors(ReaderTheme.SEPIA) }

/**
 * Filled almost entirely from BookColors sepia fields, and sepiaHighlight is the same value
 * readerColors uses for the SEPIA highlight.
 */
private val SepiaColorScheme = lightColorScheme(
    primary = BookColors.sepiaPrimary,
    onPrimary = Color.White,
    primaryContainer = BookColors.sepiaHighlight,
    onPrimaryContainer = BookColors.sepiaText,
    secondary = BookColors.sepiaSecondary,
    background = BookColors.sepiaBackground,
    surface = BookColors.sepiaSurface,
    onBackground = BookColors.sepiaText,
    onSurface = BookColors.sepiaText,
    surfaceVariant = BookColors.sepiaSurface,
    onSurfaceVariant = BookColors.sepiaSecondary,
    outline = BookColors.sepiaSecondary,
    outlineVariant = BookColors.sepiaDivider,
)

/**
 * Its primaryContainer, secondary and outlineVariant literals equal the NIGHT highlight,
 * secondaryText and divider in readerColors, so changing only one side makes Material components
 * and reader screens disagree.
 */
private val NightColorScheme = darkColorScheme(
    primary = BookColors.nightPrimary,
    onPrimary = BookColors.nightBackground,
    primaryContainer = Color(0xFF5A4A20),
    onPrimaryContainer = BookColors.nightText,
    secondary = Color(0xFF9A8A70),
    background = BookColors.nightBackground,
    surface = BookColors.nightSurface,
    onBackground = BookColors.nightText,
    onSurface = BookColors.nightText,
    surfaceVariant = BookColors.nightSurface,
    onSurfaceVariant = Color(0xFF9A8A70),
    outline = Color(0xFF7A6A50),
    outlineVariant = Color(0xFF3A3020),
)

/**
 * Sets fewer roles than the other two schemes, so primaryContainer, surfaceVariant, outline and
 * the other unnamed roles keep lightColorScheme defaults.
 */
private val WhiteColorScheme = lightColorScheme(
    primary = BookColors.whitePrimary,
    onPrimary = Color.White,
    secondary = Color(0xFF777777),
    background = BookColors.whiteBackground,
    surface = BookColors.whiteSurface,
    onBackground = BookColors.whiteText,
    onSurface = BookColors.whiteText,
)

/**
 * The when is an exhaustive expression over the enum, so a new ReaderTheme entry does not compile
 * until it gets a branch here and in NortaRelTheme.
 */
fun readerColors(theme: ReaderTheme): ReaderColors = when (theme) {
    ReaderTheme.SEPIA -> ReaderColors(
        background = BookColors.sepiaBackground,
        surface = BookColors.sepiaSurface,
        text = BookColors.sepiaText,
        secondaryText = BookColors.sepiaSecondary,
        primary = BookColors.sepiaPrimary,
        highlight = BookColors.sepiaHighlight,
        topBar = BookColors.sepiaTopBar,
        playerBg = BookColors.sepiaPlayerBg,
        divider = BookColors.sepiaDivider,
        isDark = false
    )
    // The highlight literal equals sepiaHighlight, and the remaining extra roles are grays written
    // inline rather than taken from BookColors.
    ReaderTheme.WHITE -> ReaderColors(
        background = BookColors.whiteBackground,
        surface = BookColors.whiteSurface,
        text = BookColors.whiteText,
        secondaryText = Color(0xFF555555),
        primary = BookColors.whitePrimary,
        highlight = Color(0xFFFFE08A),
        topBar = Color(0xFFFFFFFF),
        playerBg = Color(0xFFF0F0F0),
        divider = Color(0xFFE0E0E0),
        isDark = false
    )
    // The only branch that sets isDark to true.
    ReaderTheme.NIGHT -> ReaderColors(
        background = BookColors.nightBackground,
        surface = BookColors.nightSurface,
        text = BookColors.nightText,
        secondaryText = Color(0xFF9A8A70),
        primary = BookColors.nightPrimary,
        highlight = Color(0xFF5A4A20),
        topBar = BookColors.nightTopBar,
        playerBg = BookColors.nightPlayerBg,
        divider = Color(0xFF3A3020),
        isDark = true
    )
}

@Composable
fun NortaRelTheme(
    readerTheme: ReaderTheme = ReaderTheme.SEPIA,
    content: @Composable () -> Unit
) {
    // Both this choice and readerColors below switch on the same readerTheme, so the two color
    // sets always describe one mode.
    val colorScheme = when (readerTheme) {
        ReaderTheme.SEPIA -> SepiaColorScheme
        ReaderTheme.WHITE -> WhiteColorScheme
        ReaderTheme.NIGHT -> NightColorScheme
    }
    val rc = readerColors(readerTheme)
    // Wrapping MaterialTheme inside the provider gives content both sets together, and a nested
    // NortaRelTheme overrides both for its own subtree.
    CompositionLocalProvider(LocalReaderColors provides rc) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
