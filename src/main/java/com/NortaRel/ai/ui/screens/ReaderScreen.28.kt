package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderColors

// Label/value row; nothing is shown when the value is empty.
@Composable
private fun InfoRow(label: String, value: String) {
    if (value.isEmpty()) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 80dp label width keeps values aligned in one column across rows, and the value
        // takes the remaining width.
        Text("$label: ", Modifier.width(80.dp),
            style      = MaterialTheme.typography.bodyMedium,
            color      = MaterialTheme.colorScheme.outline,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif)
        Text(value, Modifier.weight(1f),
            style  = MaterialTheme.typography.bodyMedium,
            fontFamily = FontFamily.Serif)
    }
}

/**
 * Integer division truncates: 1,572,864 bytes shows "1 МБ", 1,536 bytes shows "1 КБ", and any
 * nonzero size under 1024 bytes shows "0 КБ". Only exactly zero gets the dash.
 */
private fun formatFileSize(bytes: Long): String = when {
    bytes == 0L -> "—"
    bytes / 1024 / 1024 > 0 -> "${bytes / 1024 / 1024} МБ"
    else -> "${bytes / 1024} КБ"
}

// ── Шторка содержания ─────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentsSheet(chapters: List<BookChapter>, rc: ReaderColors, onChapter: (BookChapter) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
            Text(s.contents, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif, modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            // An empty chapter list shows a placeholder text instead of the list.
            if (chapters.isEmpty()) Text(s.noBookmarks, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline)
            else LazyColumn(Modifier.fillMaxWidth()) {
                // Tapping a row only calls onChapter; the sheet never closes itself, so the caller
                // must hide it.
                itemsIndexed(chapters) { _, ch ->
                    Row(Modifier.fillMaxWidth().clickable { onChapter(ch) }.padding(horizontal = 24.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Top-level titles use the stronger onSurface colour and nested ones the
                        // dimmer variant; long titles are cut at two lines.
                        Text(ch.title, Modifier.weight(1f),
                            style      = MaterialTheme.typography.bodyMedium,
                            fontFamily = FontFamily.Serif,
                            color      = if (ch.level == 0) MaterialTheme.colorScheme.onSurface
                                         else MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines   = 2)
                    }
                    // Only top-level entries (level 0) get a divider below them, so deeper entries
                    // stay grouped under their parent.
                    if (ch.level == 0) HorizontalDivider(Modifier.padding(horizontal = 24.dp),
                        color = rc.divider)
                }
            }
        }
    }
}
