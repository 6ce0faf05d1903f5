package com.NortaRel.ai.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.ui.theme.LocalStrings

// Book information bottom sheet: lays out the book's cover, title, author,
// series, language, size, path and annotation.
@Composable
fun BookInfoSheet(meta: BookMeta, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The column scrolls so a long annotation stays reachable inside the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                s.bookInfo,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            if (meta.coverBase64.isNotEmpty()) {
                // Keyed on the Base64 string so the cover is decoded once per distinct cover, not
                // on every recomposition.
                val coverBitmap = remember(meta.coverBase64) {
                    // A malformed Base64 string throws, and catching Throwable also covers an
                    // out-of-memory error on a very large image. Any failure yields null, so the
                    // sheet still opens, just without a cover.
                    try {
                        val coverBytes = Base64.decode(meta.coverBase64, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.size)
                    } catch (_: Throwable) { null }
                }
                // BitmapFactory returns null for bytes it cannot decode. In that case both the
                // image and its spacer are skipped.
                if (coverBitmap != null) {
                    Image(
                        bitmap = coverBitmap.asImageBitmap(),
                        contentDescription = s.cover,
                        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.height(16.dp))
                }
            }
            InfoRow(s.titleLabel, meta.title)
            InfoRow(s.authorLabel, meta.author)
            if (meta.series.isNotEmpty()) {
                // A series with a number reads, e.g., "Foo #3". With an empty number only "Foo" is
                // shown.
                InfoRow(s.seriesLabel, meta.series + if (meta.seriesNumber.isNotEmpty()) " #${meta.seriesNumber}" else "")
            }
            if (meta.language.isNotEmpty()) InfoRow(s.languageLabel, meta.language)
            InfoRow(s.sizeLabel, formatFileSize(meta.fileSize))
            InfoRow(s.pathLabel, meta.filePath)
            if (meta.annotation.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(s.annotation, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline, fontFamily = FontFamily.Serif)
                Spacer(Modifier.height(4.dp))
                Text(meta.annotation, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Serif)
            }
        }
    }
}
