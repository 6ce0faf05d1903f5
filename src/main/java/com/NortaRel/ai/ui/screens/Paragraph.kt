/*
 * Renders one reader paragraph, and a marker prefix in the text itself decides its kind. Image
 * paragraphs are decoded once per payload and drawn on their own, with no highlight and no
 * bookmark. Every other paragraph becomes a row of text with an optional bookmark icon. A
 * paragraph with the title marker is drawn as a centred bold heading.
 */
package com.NortaRel.ai.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One paragraph of the scrolled reader: a "\u0001TITLE:" heading, a "\u0000IMG:" Base64 image or
 * justified text. The narrated paragraph gets the highlight background.
 */
@Composable
fun Paragraph(
    text: String,
    fontSize: Float,
    fontFamily: FontFamily,
    textColor: Color,
    secondaryTextColor: Color,
    primaryColor: Color,
    highlightColor: Color,
    imageAlignment: ImageAlignment,
    isImagePortrait: Boolean,
    backgroundColor: Color,
    isNarrating: Boolean,
    authorHeadColor: Color,
    authorBodyColor: Color,
    showBookmark: Boolean,
    isBookmarked: Boolean,
    onBookmarkToggle: (() -> Unit)?,
    paragraphIndex: Int,
) {
    if (text.startsWith("\u0000IMG:")) {
        // The trailing NUL is also stripped. The decoded bitmap is remembered per Base64 payload,
        // so recomposing the same item does not decode the image again.
        val b64 = text.removePrefix("\u0000IMG:").removeSuffix("\u0000")
        // Undecodable Base64 or image bytes draw nothing.
        val bmp = remember(b64) {
            runCatching {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
        // ImageAlignment here has only CENTER, and the when is exhaustive, so any new value needs
        // its own branch.
        val align = when (imageAlignment) { ImageAlignment.CENTER -> Alignment.Center }
        if (bmp != null) Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = align) {
            // A portrait image takes 60% of the width, so it does not fill the whole screen.
            Image(bmp, null, Modifier.fillMaxWidth(if (isImagePortrait) 0.6f else 1f), contentScale = ContentScale.Fit)
        }
        // The early return skips the text row, so image paragraphs never get the narration
        // highlight or a bookmark.
        return
    }
    val isTitle = text.startsWith("\u0001TITLE:")
    Column(Modifier.fillMaxWidth()) {
        // Space above every heading except the first paragraph.
        if (isTitle && paragraphIndex > 0) Spacer(Modifier.height(32.dp))
        Row(
            Modifier.fillMaxWidth()
                .background(if (isNarrating) highlightColor.copy(alpha = 0.55f) else backgroundColor, RoundedCornerShape(3.dp))
                .padding(vertical = 5.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Headings are 4 sp larger, but the line height comes from the base size. Example: at
            // 18 sp a heading is 22 sp, and both kinds get a line height of 29.7 sp.
            Text(
                text = if (isTitle) text.removePrefix("\u0001TITLE:").removeSuffix("\u0001") else text,
                modifier = Modifier.weight(1f),
                fontSize = (if (isTitle) fontSize + 4f else fontSize).sp,
                fontWeight = if (isTitle) FontWeight.Bold else FontWeight.Normal,
                fontFamily = fontFamily,
                color = textColor,
                textAlign = if (isTitle) TextAlign.Center else TextAlign.Justify,
                lineHeight = (fontSize * 1.65f).sp
            )
            // Without a toggle callback the icon is still shown, but clicking it does nothing.
            if (showBookmark) {
                Icon(
                    if (isBookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, null,
                    Modifier.size(18.dp).clickable(enabled = onBookmarkToggle != null) { onBookmarkToggle?.invoke() },
                    tint = if (isBookmarked) primaryColor else secondaryTextColor
                )
            }
        }
    }
}
