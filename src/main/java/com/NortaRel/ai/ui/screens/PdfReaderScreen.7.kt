package com.NortaRel.ai.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel

// ─── Tap gesture modifier ─────────────────────────────────────────────────────

/**
 * Единый pointerInput для страниц PDF: обрабатывает одиночное касание и долгое нажатие.
 */
private fun Modifier.pdfTapGestures(
    pageIndex: Int,
    onTap: () -> Unit,
    onLongPress: (Int) -> Unit
): Modifier = this.pointerInput(pageIndex) {
    // Only pageIndex restarts this detector, so new onTap or onLongPress lambdas passed with the
    // same index are not picked up.
    detectTapGestures(
        onLongPress = { onLongPress(pageIndex) },
        onTap       = { onTap() }
    )
}

// ─── PDF page view ────────────────────────────────────────────────────────────

@Composable
private fun PdfPageView(vm: PdfReaderViewModel, index: Int, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Clamped to at least 1 pixel so the renderer never gets a zero width, for example when
        // maxWidth is 0 dp before layout.
        val viewWidthPx = with(density) { maxWidth.toPx().toInt().coerceAtLeast(1) }
        // Rendering restarts whenever the page index or the view width changes; the previous
        // render coroutine is cancelled.
        val bmpDelegate = produceState<Bitmap?>(null, index, viewWidthPx) {
            value = renderPageBitmap(vm, index, viewWidthPx)
        }
        val b by bmpDelegate
        // A null bitmap, either still rendering or never produced, shows the spinner.
        if (b != null) Box(Modifier.fillMaxSize().clip(RoundedCornerShape(2.dp)).background(Color.White),
            contentAlignment = Alignment.Center) {
            Image(bitmap = b!!.asImageBitmap(), contentDescription = "Страница ${index + 1}",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        else CircularProgressIndicator(color = Color(0xFF7B5B3A))
    }
}
