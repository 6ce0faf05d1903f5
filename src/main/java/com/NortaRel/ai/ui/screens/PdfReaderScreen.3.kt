package com.NortaRel.ai.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel
import kotlin.math.roundToInt

/** One row of the continuous scroll: a full-width page with tap and long-press handling. */
@Composable
internal fun LazyItemScope.PdfScrollItem(
    vm: PdfReaderViewModel,
    rc: ReaderColors,
    onHideSystemUI: () -> Unit,
    onShowSystemUI: () -> Unit,
    pageCount: State<Int>,
    showTopBar: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    longPressedPage: MutableIntState,
    pageIndex: Int
) {
    val total = pageCountOf(pageCount)
    // A tap toggles the reader chrome together with the system bars.
    val onTap: () -> Unit = remember(onHideSystemUI, onShowSystemUI) {
        {
            val show = !showTopBar.value
            showTopBar.value = show
            if (show) {
                onShowSystemUI()
            } else {
                // Hiding the chrome also closes the player and settings panels, so neither stays
                // open without the top bar.
                showPlayer.value = false
                showSettings.value = false
                onHideSystemUI()
            }
        }
    }
    // Remembered without keys, so the same lambda and state holder are kept across recompositions.
    val onLongPress: (Int) -> Unit = remember { { page: Int -> setLongPressedPage(longPressedPage, page) } }
    PdfScrollPage(
        vm,
        pageIndex,
        total,
        rc,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .pdfTapGestures(pageIndex, onTap, onLongPress)
    )
}

/** Item key of a scroll page: its index. */
internal fun pageKey(index: Int): Any = index

/** Fast-scroll thumb on the right edge; while dragged it shows a bubble with the target page. */
@Composable
internal fun BoxWithConstraintsScope.FastScrollThumb(
    density: Density,
    thumbHeight: Dp,
    currentPage: State<Int>,
    pageCount: State<Int>,
    fsDragging: MutableState<Boolean>,
    fsDragPage: MutableIntState
) {
    val trackPx = constraints.maxHeight.toFloat()
    val thumbPx = with(density) { thumbHeight.toPx() }
    // The floor of 1 keeps the division on the page mapping finite when the thumb is as tall as
    // the track.
    val maxOff = (trackPx - thumbPx).coerceAtLeast(1f)
    // Read through updated state because the drag handler below is not restarted when the current
    // page changes, so it would otherwise see a stale page.
    val curPage by rememberUpdatedState(currentPageOf(currentPage))
    val total by rememberUpdatedState(pageCountOf(pageCount))
    var accOff by remember { mutableFloatStateOf(0f) }

    // While dragging the thumb follows the finger, otherwise it mirrors the current page.
    val shownOff = if (isFsDragging(fsDragging)) {
        accOff
    } else if (pageCountOf(pageCount) > 1) {
        // Maps the 0-based page onto the track: page 5 of 11 sits at 5 / 10 of maxOff. With one
        // page or none the thumb stays at the top.
        currentPageOf(currentPage).toFloat() / (pageCountOf(pageCount) - 1) * maxOff
    } else {
        0f
    }

    if (isFsDragging(fsDragging)) {
        // The bubble is pushed 44dp to the left of the right edge. Its top is the thumb's centre
        // minus half the bubble height.
        val bubbleGapPx = with(density) { 44.dp.toPx() }.roundToInt()
        val bubbleHpx = with(density) { 34.dp.toPx() }
        // Bubble left of the thumb, vertically centred on it.
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .wrapContentWidth(Alignment.End, unbounded = true)
                .offset { IntOffset(-bubbleGapPx, (thumbPx / 2f + shownOff - bubbleHpx / 2f).roundToInt()) },
            shape = RoundedCornerShape(18.dp),
            color = Color(0xEE323232),
            shadowElevation = 4.dp
        ) {
            // fsDragPage is 0-based, so one is added for display.
            Text(
                text = "${fsDragPageOf(fsDragPage) + 1} / ${pageCountOf(pageCount)}",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1
            )
        }
    }

    Surface(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .offset { IntOffset(0, shownOff.roundToInt()) }
            .width(if (isFsDragging(fsDragging)) 40.dp else 34.dp)
            .height(thumbHeight)
            .pointerInput(pageCountOf(pageCount), maxOff) {
                detectVerticalDragGestures(
                    onDragStart = {
                        accOff = if (total > 1) curPage.toFloat() / (total - 1) * maxOff else 0f
                        fsDragPage.intValue = curPage
                        fsDragging.value = true
                    },
                    onDragEnd = { fsDragging.value = false },
                    onDragCancel = { fsDragging.value = false },
                    onVerticalDrag = { change, dy ->
                        change.consume()
                        accOff = (accOff + dy).coerceIn(0f, maxOff)
                        if (total > 1) {
                            // Inverse of the offset mapping, rounded to the nearest page: with
                            // maxOff 900 and 10 pages, accOff 300 gives 300 / 900 × 9 = 3.
                            fsDragPage.intValue = (accOff / maxOff * (total - 1)).roundToInt()
                        }
                    }
                )
            },
        shape = RoundedCornerShape(topStart = 14.dp, bottomStart = 14.dp),
        color = Color(0xCC4A4034),
        shadowElevation = 3.dp
    ) {}
}

/** Top bar enters from above. */
internal fun slideFromTop(fullHeight: Int): Int = -fullHeight

/** Top bar leaves upwards. */
internal fun slideToTop(fullHeight: Int): Int = -fullHeight

@Composable
internal fun AnimatedVisibilityScope.PdfTopBar(
    rc: ReaderColors,
    vm: PdfReaderViewModel,
    onShowSystemUI: () -> Unit,
    onBack: () -> Unit,
    title: State<String>,
    bookMeta: State<*>,
    showBookmarks: MutableState<Boolean>,
    showTopBar: MutableState<Boolean>,
    showContents: MutableState<Boolean>,
    chapters: State<*>,
    showSettings: MutableState<Boolean>,
    showBookInfo: MutableState<Boolean>,
    readingMode: MutableState<*>
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = rc.topBar,
        shadowElevation = 4.dp
    ) {
        topBarContent(
            vm, onShowSystemUI, onBack, rc, title, bookMeta, showBookmarks, showTopBar,
            showContents, chapters, showSettings, showBookInfo, readingMode
        )
    }
}
