package com.NortaRel.ai.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderColors

// Draws one paragraph as a title, an inline image or plain justified text,
// and handles taps, long presses and the long-press popup.
@Composable
fun ParagraphItem(
    paragraph: String,
    index: Int,
    isActive: Boolean,
    isLongPressed: Boolean,
    fontSize: Float,
    fontFamily: FontFamily,
    rc: ReaderColors,
    onTap: (Offset) -> Unit,
    onLongPress: () -> Unit,
    onBookmark: () -> Unit,
    onReadFrom: () -> Unit,
    hasCachedAudio: Boolean = false,
    cachedKb: Long = 0L,
    onRegenerate: () -> Unit = {},
) {
    val s = LocalStrings.current
    // ── Chapter heading: large, bold, centered ──
    if (paragraph.startsWith("\u0001TITLE:")) {
        val titleText = paragraph
            .removePrefix("\u0001TITLE:")
            .removeSuffix("\u0001")
        Column(modifier = Modifier.fillMaxWidth()) {
            // Space above every heading except the first paragraph
            if (index > 0) Spacer(modifier = Modifier.height(48.dp))
            Box(modifier = Modifier.fillMaxWidth()) {
                // Titles are 4sp larger than body text with 1.5x line height, so an 18f font size
                // gives a 22sp title on 33sp lines.
                val titleSize = (fontSize + 4f).sp
                val titleLineH = (titleSize.value * 1.5f).sp
                // A long press outranks the active-paragraph highlight; with neither, no
                // background is drawn.
                val titleBg = when {
                    isLongPressed -> rc.primary.copy(alpha = 0.15f)
                    isActive -> rc.highlight.copy(alpha = 0.55f)
                    else -> Color.Transparent
                }
                Text(
                    text = titleText,
                    fontSize = titleSize,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamily,
                    color = rc.text,
                    textAlign = TextAlign.Center,
                    lineHeight = titleLineH,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(titleBg, RoundedCornerShape(3.dp))
                        .padding(bottom = 16.dp)
                        .pointerInput(index) {
                            // The gesture block restarts only when index changes.
                            detectTapGestures(
                                onLongPress = { onLongPress() },
                                onTap = { onTap(it) },
                            )
                        },
                )
                if (isLongPressed) {
                    // Dismissing the popup fires the same onLongPress callback that a long press
                    // fires.
                    val dismissMenu = remember(onLongPress) { { onLongPress() } }
                    Popup(onDismissRequest = dismissMenu,
                        properties = PopupProperties(focusable = false)) {
                        Card(
                            modifier = Modifier.padding(4.dp),
                            colors = CardDefaults.cardColors(containerColor = rc.menuBg),
                            elevation = CardDefaults.cardElevation(8.dp),
                            shape = RoundedCornerShape(8.dp),
                        ) {
                            // This entry runs only onReadFrom and does not call onLongPress, so
                            // the popup stays until isLongPressed turns false.
                            val readFromHere = remember(onReadFrom) {
                                { onReadFrom() }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.clickable(onClick = readFromHere)
                                    .padding(horizontal = 12.dp, vertical = 8.dp)) {
                                Icon(Icons.Rounded.PlayArrow, null, tint = rc.text, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Читать отсюда", style = MaterialTheme.typography.bodySmall, color = rc.text)
                            }
                        }
                    }
                }
            }
        }
        return
    }
    // ── Embedded image ────────────────────────────────────────────────────────
    if (paragraph.startsWith("\u0000IMG:")) {
        val b64 = paragraph.removePrefix("\u0000IMG:").removeSuffix("\u0000")
        // Keyed on the Base64 text, so decoding runs once per distinct image and not on every
        // recomposition.
        val bmp = remember(b64) {
            // Malformed Base64 throws and undecodable bytes yield null; both end as a null bitmap.
            runCatching {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
        // A paragraph whose image fails to decode draws nothing at all.
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .pointerInput(index) {
                        // Images handle only taps, so they never open the long-press popup.
                        detectTapGestures { tapPos -> onTap(tapPos) }
                    }
            )
        }
        // The title and image branches return early, so the text paragraph below is drawn only for
        // other paragraphs.
        return
    }

    // ── Text paragraph ────────────────────────────────────────────────────────
    Box(modifier = Modifier.fillMaxWidth()) {
        val baseSize = fontSize.sp
        // The multiplier gives a Double, so an 18f font size gives 29.7sp lines.
        val lineH = (fontSize * 1.65).sp
        val bg = when {
            isLongPressed -> rc.primary.copy(alpha = 0.15f)
            isActive -> rc.highlight.copy(alpha = 0.55f)
            else -> Color.Transparent
        }
        Text(
            text = paragraph,
            fontSize = baseSize,
            fontFamily = fontFamily,
            color = rc.text,
            textAlign = TextAlign.Justify,
            lineHeight = lineH,
            modifier = Modifier
                .fillMaxWidth()
                .background(bg, RoundedCornerShape(3.dp))
                .pointerInput(index) {
                    detectTapGestures(
                        onLongPress = { onLongPress() },
                        onTap = { onTap(it) },
                    )
                }
                .padding(vertical = 5.dp),
        )

        // Long-press popup menu
        if (isLongPressed) {
            val dismiss = remember(onLongPress) { { onLongPress() } }
            Popup(
                onDismissRequest = dismiss,
                properties = PopupProperties(focusable = false),
            ) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = rc.menuBg),
                    elevation = CardDefaults.cardElevation(8.dp),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.padding(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each action runs first and then fires onLongPress, the same callback
                        // that dismissing the popup uses.
                        val bookmark = remember(onBookmark, onLongPress) { { onBookmark(); onLongPress() } }
                        val readFrom = remember(onReadFrom, onLongPress) { { onReadFrom(); onLongPress() } }
                        val regen = remember(onRegenerate, onLongPress) { { onRegenerate(); onLongPress() } }
                        TextButton(onClick = bookmark) {
                            Icon(Icons.Rounded.Bookmark, null, tint = rc.text)
                            Spacer(Modifier.width(4.dp))
                            Text(s.bookmark, style = MaterialTheme.typography.bodySmall, color = rc.text)
                        }
                        TextButton(onClick = readFrom) {
                            Icon(Icons.Rounded.PlayArrow, null, tint = rc.text)
                            Spacer(Modifier.width(4.dp))
                            Text(s.readFromHere, style = MaterialTheme.typography.bodySmall, color = rc.text)
                        }
                        // Regenerate control when audio for this paragraph is cached.
                        if (hasCachedAudio) {
                            TextButton(onClick = regen) {
                                Icon(Icons.Rounded.Refresh, null, tint = rc.accent)
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    "Заново (${cachedKb}КБ)",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = rc.accent,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
