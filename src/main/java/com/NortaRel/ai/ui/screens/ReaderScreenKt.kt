package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// Paged reader body: splits the paragraphs into pages that fit the frozen screen size
// and shows them in a horizontal pager.
@Composable
fun BoxWithConstraintsScope.ReaderContentPages(
    frozenScreenHeight: Ref.IntRef,
    frozenScreenWidth: Ref.IntRef,
    listState: LazyListState,
    narrationStatusState: State<NarrationStatus>,
    currentParaIndexState: State<Int>,
    readingPrefs: SharedPreferences,
    displayParagraphsState: State<List<String>>,
    onProgressUpdate: (Int) -> Unit,
    tapZone: (Float, Float) -> Unit,
    fontSizeState: State<Float>,
    readerFontState: MutableState<ReaderFont>,
    frozenTopPad: Ref.FloatRef,
    frozenFooterPad: Ref.FloatRef,
    frozenSidePad: Ref.FloatRef,
    bookMetaState: State<BookMeta?>,
    syncParaIndexState: MutableState<Int>,
    readingModeState: MutableState<ReadingMode>,
    isTrackingState: MutableState<Boolean>,
    currentPageFirstParaState: MutableIntState,
    pageNavTargetState: MutableIntState,
    pendingNarrationPageState: MutableIntState,
    rc: ReaderColors,
    longPressedParaIndexState: MutableIntState,
    longPressedReadFromIndexState: MutableIntState,
    longPressedOffsetYState: MutableFloatState,
    bmPrefs: SharedPreferences,
    vm: ReaderViewModel,
    bookmarks: SnapshotStateList<Int>,
    showBookmarkToastState: MutableState<Boolean>,
    strings: AppStrings
) {
    val narrationStatus by narrationStatusState
    val currentParaIndex by currentParaIndexState
    val displayParagraphs by displayParagraphsState
    val fontSize by fontSizeState
    val readerFont by readerFontState
    val bookMeta by bookMetaState
    val syncParaIndex by syncParaIndexState
    val readingMode by readingModeState
    var isTracking by isTrackingState
    var currentPageFirstPara by currentPageFirstParaState
    var pageNavTarget by pageNavTargetState
    var pendingNarrationPage by pendingNarrationPageState

    val density = LocalDensity.current
    val frozenHeight = frozenScreenHeight.element
    val frozenWidth = frozenScreenWidth.element
    val textMeasurer = rememberTextMeasurer()

    val pageTextStyle = TextStyle(
        fontSize = fontSize.sp,
        fontFamily = readerFont.family,
        textAlign = TextAlign.Justify,
        lineHeight = (fontSize * 1.65f).sp,
        platformStyle = PlatformTextStyle(
            includeFontPadding = false
        )
    )

    val titleTextStyle = pageTextStyle.copy(
        fontSize = (fontSize + 2f).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = ((fontSize + 2f) * 1.65f).sp
    )

    val availableHeightPx = remember(frozenHeight, frozenWidth) {
        (frozenHeight - frozenTopPad.element - frozenFooterPad.element).toInt().coerceAtLeast(120)
    }
    val availableWidthPx = remember(frozenHeight, frozenWidth) {
        (frozenWidth - frozenSidePad.element * 2f).toInt().coerceAtLeast(120)
    }

    val topPaddingDp = with(density) { frozenTopPad.element.toDp() }
    val footerHeightDp = with(density) { frozenFooterPad.element.toDp() }
    val sidePaddingDp = with(density) { frozenSidePad.element.toDp() }

    val lineHeightPx = with(density) { (fontSize * 1.65f).sp.toPx() }
    val titleLineHeightPx = with(density) { ((fontSize + 2f) * 1.65f).sp.toPx() }

    val paraSpacingPx = lineHeightPx * 0.5f
    val titleSpacingBeforeLogicalPx = lineHeightPx * 1.5f

    val IMAGE_HEIGHT_LINES = 10

    val pages = remember(displayParagraphs, fontSize, readerFont, availableWidthPx, availableHeightPx, lineHeightPx, titleLineHeightPx, paraSpacingPx, titleSpacingBeforeLogicalPx) {
        fun cleanText(s: String): String {
            var t = s
            if (t.contains("\n")) {
                t = t.split("\n").filter { it.isNotBlank() }.joinToString("\n") { it.replace(Regex(" {2,}"), " ") }
            } else {
                t = t.replace(Regex("\\s+"), " ").trim()
            }
            return t
        }

        fun measurePhysicalLines(text: String, isTitle: Boolean): Int =
            textMeasurer.measure(
                text,
                style = if (isTitle) titleTextStyle else pageTextStyle,
                constraints = Constraints(maxWidth = availableWidthPx)
            ).lineCount

        fun getLineEnd(text: String, isTitle: Boolean, line: Int): Int =
            textMeasurer.measure(
                text,
                style = if (isTitle) titleTextStyle else pageTextStyle,
                constraints = Constraints(maxWidth = availableWidthPx)
            ).getLineEnd(line)

        fun measureChunkHeightPx(text: String, isTitle: Boolean): Float =
            textMeasurer.measure(
                text,
                style = if (isTitle) titleTextStyle else pageTextStyle,
                constraints = Constraints(maxWidth = availableWidthPx)
            ).size.height.toFloat()

        // Each page: index of its first paragraph and its (paragraph index, text) chunks
        val result = mutableListOf<Pair<Int, List<Pair<Int, String>>>>()
        var currentPageChunks = mutableListOf<Pair<Int, String>>()
        var firstItemInPageIdx = 0
        var currentHeight = 0f
        var lastWasTitle = false

        fun flushPage() {
            if (currentPageChunks.isNotEmpty()) {
                result.add(firstItemInPageIdx to currentPageChunks)
                currentPageChunks = mutableListOf()
                currentHeight = 0f
            }
        }

        displayParagraphs.forEachIndexed { index, item ->
            val startedWithTitleMarker = item.startsWith("")
            val startedWithImageMarker = item.startsWith("")

            if (startedWithTitleMarker && currentPageChunks.isNotEmpty() && !lastWasTitle) {
                flushPage()
            }
            lastWasTitle = startedWithTitleMarker

            if (startedWithImageMarker) {
                val itemHeight = IMAGE_HEIGHT_LINES * lineHeightPx + paraSpacingPx
                if (currentHeight + itemHeight > availableHeightPx) flushPage()
                if (currentPageChunks.isEmpty()) firstItemInPageIdx = index
                currentPageChunks.add(index to item)
                currentHeight += itemHeight
            } else {
                val displayText = cleanText(item)
                val currentLineHeight = if (startedWithTitleMarker) titleLineHeightPx else lineHeightPx
                val titleSpacingBeforeItem = if (startedWithTitleMarker && currentPageChunks.isNotEmpty()) titleSpacingBeforeLogicalPx else 0f

                val totalLines = measurePhysicalLines(displayText, startedWithTitleMarker)
                var charOffset = 0
                var startLine = 0
                var isFirstChunk = true

                while (startLine < totalLines) {
                    val currentSpacing = if (isFirstChunk) titleSpacingBeforeItem else 0f
                    val spaceLeft = availableHeightPx - currentHeight - currentSpacing

                    if (spaceLeft < currentLineHeight) {
                        flushPage()
                        firstItemInPageIdx = index
                        isFirstChunk = false
                        continue
                    }

                    val linesAvailableOnPage = ((spaceLeft - paraSpacingPx) / currentLineHeight).toInt().coerceAtLeast(1)
                    val linesLeftForThisPart = totalLines - startLine
                    var linesToDraw = minOf(linesAvailableOnPage, linesLeftForThisPart)

                    val remainingText = displayText.substring(charOffset)
                    var subEndOffset = 0

                    while (true) {
                        subEndOffset = if (linesToDraw >= linesLeftForThisPart) {
                            remainingText.length
                        } else {
                            getLineEnd(remainingText, startedWithTitleMarker, linesToDraw - 1).coerceIn(1, remainingText.length)
                        }

                        val rawSubChunk = remainingText.substring(0, subEndOffset).trim()
                        val subChunk = if (startedWithTitleMarker && charOffset == 0) "" + rawSubChunk + "" else rawSubChunk

                        if (subChunk.isNotEmpty()) {
                            val subChunkHeight = measureChunkHeightPx(rawSubChunk, startedWithTitleMarker)
                            val chunkTotalHeight = currentSpacing + subChunkHeight + paraSpacingPx
                            val margin = 0.5f

                            if (chunkTotalHeight > spaceLeft + margin && linesToDraw > 1) {
                                // Measured chunk is taller than estimated: retry with one line less
                                linesToDraw -= 1
                                continue
                            }
                            if (currentPageChunks.isEmpty()) firstItemInPageIdx = index
                            currentPageChunks.add(index to subChunk)
                            currentHeight += chunkTotalHeight
                        }
                        break
                    }

                    charOffset += subEndOffset
                    while (charOffset < displayText.length && displayText[charOffset].isWhitespace()) charOffset++
                    startLine += linesToDraw
                    isFirstChunk = false
                    if (currentHeight >= availableHeightPx) flushPage()
                }
            }
        }
        flushPage()
        if (result.isEmpty()) listOf(0 to listOf(0 to "")) else result
    }

    // ─── Page list with pseudo-pages ───────────────────────────────────────
    // Index -2 = cover image, index -1 = annotation, index 0+ = regular pages
    val allPages = remember(pages, bookMeta) {
        buildList<Pair<Int, List<Pair<Int, String>>>> {
            // Pseudo-page index -2: cover image card (if cover exists)
            if (!bookMeta?.coverBase64.isNullOrEmpty()) {
                add(-2 to listOf(-2 to ""))
            }
            // Pseudo-page index -1: annotation/description
            if (!bookMeta?.annotation.isNullOrEmpty()) {
                add(-1 to listOf(-1 to ""))
            }
            addAll(pages)
        }
    }

    // Last page that starts at or before the synced paragraph
    val initialPageIdx = remember(allPages) {
        val reverseIt = allPages.listIterator(allPages.size)
        var target = -1
        while (reverseIt.hasPrevious()) {
            val actualIdx = reverseIt.previous().first
            if (actualIdx >= 0 && actualIdx <= syncParaIndex) {
                target = reverseIt.nextIndex()
                break
            }
        }
        if (target >= 0) target else 0
    }

    val pagerState = rememberPagerState(
        initialPage = initialPageIdx,
        pageCount = { allPages.size }
    )

    // Carry the continuous-list position over to the pager when the reading mode changes
    LaunchedEffect(Unit) {
        snapshotFlow { readingMode }.collect {
            val firstVisible = listState.firstVisibleItemIndex
            val idx = allPages.indexOfLast { it.first in 0..firstVisible }
            if (idx >= 0 && idx != pagerState.currentPage) {
                pagerState.scrollToPage(idx)
            }
        }
    }

    // Sync pager to narration
    LaunchedEffect(currentParaIndex) {
        if (narrationStatus != NarrationStatus.STOPPED && !isTracking && allPages.isNotEmpty()) {
            var bestIdx = 0
            for (i in allPages.indices) {
                val firstParaIdx = allPages[i].first
                if (firstParaIdx >= 0 && firstParaIdx <= currentParaIndex) bestIdx = i
                else if (firstParaIdx > currentParaIndex) break
            }
            if (pagerState.currentPage != bestIdx) {
                pagerState.scrollToPage(bestIdx)
            }
        }
    }

    val currentPageIdx = pagerState.currentPage

    // Save the first paragraph of the visible page and report progress
    LaunchedEffect(currentPageIdx) {
        var calculatedStableParaIndex = -1
        for (i in pagerState.currentPage downTo 0) {
            val firstParaIdx = allPages.getOrNull(i)?.first ?: continue
            if (firstParaIdx >= 0) {
                calculatedStableParaIndex = firstParaIdx
                break
            }
        }
        if (calculatedStableParaIndex >= 0) {
            readingPrefs.edit().putInt("last_para", calculatedStableParaIndex).apply()
            onProgressUpdate(calculatedStableParaIndex)
        }
        currentPageFirstPara = calculatedStableParaIndex.coerceAtLeast(0)
        if (displayParagraphs.isNotEmpty() && currentPageFirstPara >= displayParagraphs.size) {
            currentPageFirstPara = 0
        }
    }

    // Also watch for explicit page-jump targets (sync TTS seek)
    LaunchedEffect(pageNavTarget) {
        val target = pageNavTarget
        if (target >= 0) {
            val idx = allPages.indexOfFirst { it.first == target }
                .let { if (it < 0) allPages.indexOfFirst { p -> p.first >= target } else it }
            if (idx >= 0) pagerState.scrollToPage(idx)
            pageNavTarget = -1
        }
    }

    // While the user leafs through pages, remember the page the narration is on
    LaunchedEffect(isTracking) {
        if (!isTracking) {
            pendingNarrationPage = -1
        } else if (narrationStatus != NarrationStatus.STOPPED) {
            val narrationPage = allPages.indexOfLast { it.first in 0..currentParaIndex }
            if (narrationPage >= 0 && narrationPage != pagerState.currentPage) {
                pendingNarrationPage = narrationPage
            }
        }
    }

    // Mirror the pager's scroll state into isTracking
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.isScrollInProgress }.collect { isScrolling ->
            isTracking = isScrolling
        }
    }

    val imageHeightDp = with(density) { (lineHeightPx * IMAGE_HEIGHT_LINES).toDp() }

    val scope = rememberCoroutineScope()
    val handleZoneTap: (Offset, IntSize) -> Unit = { offset, size ->
        val zoneW = size.width / 3f
        when {
            offset.x < zoneW -> {
                scope.launch {
                    isTracking = true
                    val next = (pagerState.currentPage + 1).coerceAtMost(pagerState.pageCount - 1)
                    pagerState.animateScrollToPage(next)
                }
            }
            offset.x > zoneW * 2 -> {
                scope.launch {
                    isTracking = true
                    val prev = (pagerState.currentPage - 1).coerceAtLeast(0)
                    pagerState.animateScrollToPage(prev)
                }
            }
            else -> tapZone(offset.x / size.width, offset.y / size.height)
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !isTracking
        ) { pageIdx ->
            val rawPage = allPages.getOrNull(pageIdx)
            val pageData = rawPage?.second ?: emptyList()
            val firstParaIdx = rawPage?.first

            when (firstParaIdx) {
                -2 -> {
                    // ── COVER PAGE ────────────────────────────────────────────
                    Box(modifier = Modifier.fillMaxSize().background(rc.bg).pointerInput(handleZoneTap) {
                        detectTapGestures(onTap = { offset -> handleZoneTap(offset, this.size) })},
                        contentAlignment = Alignment.Center) {
                        ReaderCoverPage(
                            bookMeta = bookMeta,
                            rc = rc,
                            sidePaddingDp = sidePaddingDp,
                            topPaddingDp = topPaddingDp,
                            charHeightPx = lineHeightPx
                        )
                    }
                }
                -1 -> {
                    // ── ANNOTATION PAGE ───────────────────────────────────────
                    Box(modifier = Modifier.fillMaxSize().background(rc.bg).pointerInput(handleZoneTap) {
                        detectTapGestures(onTap = { offset -> handleZoneTap(offset, this.size) })},
                        contentAlignment = Alignment.Center) {
                        ReaderAnnotationPage(
                            bookMeta = bookMeta,
                            rc = rc,
                            sidePaddingDp = sidePaddingDp,
                            topPaddingDp = topPaddingDp,
                            footerHeightDp = footerHeightDp,
                            charHeightPx = lineHeightPx,
                            lineHeightPx = lineHeightPx
                        )
                    }
                }
                else -> {
                    // ── REGULAR TEXT PAGE ──────────────────────────────────────
                    ReaderRegularPage(
                        pageIdx = pageIdx,
                        pageData = pageData,
                        onZoneTap = handleZoneTap,
                        rc = rc,
                        sidePaddingDp = sidePaddingDp,
                        topPaddingDp = topPaddingDp,
                        footerHeightDp = footerHeightDp,
                        longPressedParaIndexState = longPressedParaIndexState,
                        bookMeta = bookMeta,
                        pageTextStyle = pageTextStyle,
                        titleTextStyle = titleTextStyle,
                        density = density,
                        titleSpacingBeforePx = titleSpacingBeforeLogicalPx,
                        lineHeightPx = lineHeightPx,
                        paraSpacingPx = paraSpacingPx,
                        textMeasurer = textMeasurer,
                        availableWidthPx = availableWidthPx,
                        availableHeightPx = availableHeightPx,
                        imageHeightLines = IMAGE_HEIGHT_LINES,
                        longPressedReadFromIndexState = longPressedReadFromIndexState,
                        longPressedOffsetYState = longPressedOffsetYState,
                        imageHeightDp = imageHeightDp,
                        narrationStatus = narrationStatus,
                        currentParaIndex = currentParaIndex,
                        frozenTopPad = frozenTopPad,
                        bmPrefs = bmPrefs,
                        pagerState = pagerState,
                        vm = vm,
                        displayParagraphs = displayParagraphs,
                        bookmarks = bookmarks,
                        showBookmarkToastState = showBookmarkToastState,
                        strings = strings,
                        pendingNarrationPageState = pendingNarrationPageState,
                        readerFont = readerFont
                    )
                }
            }
        }
    }
}
