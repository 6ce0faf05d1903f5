package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors

// Content of the bookmarks bottom sheet: title row, clear-all button,
// empty notice and bookmark list.
@Composable
private fun BookmarksSheetContent(
    bookmarks: List<Bookmark>,
    rc: ReaderColors,
    s: AppStrings,
    onBookmark: (Bookmark) -> Unit,
    onDelete: (Bookmark) -> Unit,
    onClearAll: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
            Text(s.bookmarks, fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f))
            // The clear-all button is shown only when there is something to clear, so onClearAll
            // never fires on an empty list.
            if (bookmarks.isNotEmpty()) {
                IconButton(onClick = onClearAll) {
                    Icon(Icons.Filled.DeleteSweep, contentDescription = s.clearBookmarks,
                        tint = MaterialTheme.colorScheme.error)
                }
            }
        }
        if (bookmarks.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(s.noBookmarks, fontFamily = FontFamily.Serif,
                    color = MaterialTheme.colorScheme.outline)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                itemsIndexed(bookmarks) { _, bm -> BookmarkItem(bm, rc, s, onBookmark, onDelete) }
            }
        }
    }
}

/**
 * One bookmark row; both callbacks receive this row's bookmark.
 */
@Composable
private fun BookmarkItem(bm: Bookmark, rc: ReaderColors, s: AppStrings,
    onClick: (Bookmark) -> Unit, onDelete: (Bookmark) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable { onClick(bm) }
            .padding(horizontal = 16.dp, vertical = 12.dp)) {
        // This column takes the leftover width, which keeps the delete button at full size at the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(bm.chapterTitle, fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
            // A blank or whitespace-only label is skipped rather than drawn as an empty line.
            if (bm.label.isNotBlank()) {
                Text(bm.label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Serif)
            }
            // Shows the page text, a space, then the number, for example "Page 12".
            Text("${s.page} ${bm.page}", color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Serif)
        }
        // The icon button handles its own tap, so deleting a bookmark does not also fire the row's
        // onClick.
        IconButton(onClick = { onDelete(bm) }) {
            Icon(Icons.Filled.Close, contentDescription = s.delete,
                Modifier.size(16.dp), MaterialTheme.colorScheme.outline)
        }
    }
}
