/*
 * Lays out the reader's top bar as one row placed below the status bar. The back button comes
 * first, then a centred title column that takes all remaining width, then four icon buttons. Each
 * button hands its click straight to the caller's callback. The icons come from shared helpers
 * that take the strings and colours.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderColors

/**
 * Reader top bar: back, book title and author, then bookmarks, contents, settings and info.
 */
@Composable
fun BookTopBar(
    bookTitle: String,
    authorName: String,
    colors: ReaderColors,
    onInfoClick: () -> Unit,
    onContentsClick: () -> Unit,
    onBookmarksClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onBackClick: () -> Unit
) {
    // The strings give the icon helpers their content descriptions.
    val s = LocalStrings.current
    // The status-bar inset comes after the background, so the bar colour also fills the area
    // behind the status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.topBar)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBackClick) { ReaderBackIcon(s, colors) }
        // The weight gives the title whatever the five buttons leave. With maxLines = 1, a long
        // title is cut rather than pushing the buttons off screen.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(bookTitle, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // An empty author leaves the title alone.
            if (authorName.isNotEmpty()) Text(authorName, color = colors.secondaryText, fontSize = 12.sp, maxLines = 1)
        }
        // The four actions sit in a fixed order: bookmarks, contents, settings, info. The
        // parameter order differs, so match them by name.
        IconButton(onClick = onBookmarksClick) { BookmarksIcon(s, colors) }
        IconButton(onClick = onContentsClick) { ContentsIcon(s, colors) }
        IconButton(onClick = onSettingsClick) { SettingsIcon(s, colors) }
        IconButton(onClick = onInfoClick) { InfoIcon(s, colors) }
    }
}
