package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel

/**
 * Одна страница в непрерывном скролле. Рендер — по запросу через вьюмодель;
 * смена номера страницы или ширины перезапускает эффект.
 */
@Composable
private fun PdfScrollPage(
    vm: PdfReaderViewModel,
    index: Int,
    total: Int,
    rc: ReaderColors,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.7072136f)
                .clip(RoundedCornerShape(2.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // Width is kept at least 1 so the render request never gets a zero width, even when
            // the constraint is still zero.
            val widthPx = with(density) { maxWidth.toPx() }.toInt().coerceAtLeast(1)
            // The render restarts when either the page index or the pixel width changes. If
            // renderPage returns null, the spinner stays.
            val bmp by produceState<android.graphics.Bitmap?>(null, index, widthPx) {
                value = vm.renderPage(index, widthPx)
            }
            // A local copy lets the null check smart-cast, which the delegated property does not
            // allow.
            val current = bmp
            if (current != null) {
                Image(
                    bitmap = current.asImageBitmap(),
                    contentDescription = "Страница ${index + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                CircularProgressIndicator(color = rc.primary)
            }
        }
        // The index is zero-based, so the caption shows it plus one, e.g. index 0 of 12 reads "1 /
        // 12".
        Text(
            text = "${index + 1} / $total",
            modifier = Modifier.padding(top = 4.dp),
            color = rc.secondaryText,
            fontSize = 11.sp,
        )
    }
}

// ---- Пункт контекстного меню по долгому тапу: иконка + текст ----
@Composable
private fun LongPressAction(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    rc: ReaderColors,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label text beside it already names the action.
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = rc.primary)
        Spacer(Modifier.width(16.dp))
        Text(text = label, color = rc.text, fontSize = 15.sp)
    }
}
