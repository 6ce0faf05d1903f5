/*
 * Draws the cover and annotation pseudo-pages that the paged reader can show before the text. Both
 * read a nullable BookMeta, so missing metadata gives empty text instead of a failure. Both also
 * derive their font size from a pixel height the caller passes in.
 */
package com.NortaRel.ai.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.ui.theme.ReaderColors

/**
 * Cover pseudo-page of the paged reader: the Base64 cover fitted into the page, or the title when
 * the cover can't be decoded. charHeightPx sets the title's text size.
 */
@Composable
fun ReaderCoverPage(bookMeta: BookMeta?, rc: ReaderColors, sidePaddingDp: Dp, topPaddingDp: Dp, charHeightPx: Float) {
    // Keyed on the Base64 string, so the cover is decoded only when that string changes, not on
    // every recomposition.
    val cover = remember(bookMeta?.coverBase64) {
        // Malformed Base64 makes Base64.decode throw, and runCatching turns that into null. A null
        // cover selects the title fallback below.
        runCatching {
            val bytes = Base64.decode(bookMeta?.coverBase64.orEmpty(), Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not an image, which also leads to
            // the title fallback.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }
    // Only the top and sides are padded here. The annotation page also pads the bottom by the
    // footer height.
    val pad = Modifier.padding(start = sidePaddingDp, end = sidePaddingDp, top = topPaddingDp)
    // Fit keeps the cover's aspect ratio inside the padded area. The title size divides by 1.65,
    // the line-height factor, so a 33 px line gives a 20 px font.
    if (cover != null) Image(cover, null, pad.fillMaxSize(), contentScale = ContentScale.Fit)
    else Text(bookMeta?.title.orEmpty(), pad, color = rc.text, textAlign = TextAlign.Center,
        fontSize = with(LocalDensity.current) { (charHeightPx / 1.65f).toSp() })
}

/**
 * Annotation pseudo-page: the book's whole annotation in the page's text size, scrolled when it is
 * longer than the page.
 */
@Composable
fun ReaderAnnotationPage(
    bookMeta: BookMeta?, rc: ReaderColors, sidePaddingDp: Dp, topPaddingDp: Dp, footerHeightDp: Dp,
    charHeightPx: Float, lineHeightPx: Float
) {
    val density = LocalDensity.current
    // The padding comes before verticalScroll, so the text scrolls inside the padded area and
    // stays clear of the footer. The font size uses the same 1.65 division as the cover title.
    Text(
        bookMeta?.annotation.orEmpty(),
        Modifier.fillMaxWidth()
            .padding(start = sidePaddingDp, end = sidePaddingDp, top = topPaddingDp, bottom = footerHeightDp)
            .verticalScroll(rememberScrollState()),
        color = rc.text,
        fontSize = with(density) { (charHeightPx / 1.65f).toSp() },
        lineHeight = with(density) { lineHeightPx.toSp() },
        textAlign = TextAlign.Justify
    )
}
