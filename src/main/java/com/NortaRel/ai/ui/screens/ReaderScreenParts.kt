/*
 * Builds the Compose pieces of a book reader: a paged text view, a top bar, a narration player,
 * language and provider menus, background-generation click handlers and a bookmarks sheet.
 * ReaderContentPages measures every paragraph with a TextMeasurer against a frozen screen size,
 * cuts paragraphs at line ends into page-sized chunks, puts cover and annotation pseudo-pages in
 * front, and drives a HorizontalPager. Several effects keep that pager in step with narration, the
 * continuous-list position, explicit jump targets and the user's own scrolling. They write their
 * results back into state holders owned by the caller, such as currentPageFirstPara,
 * pageNavTarget, pendingNarrationPage and isTracking. Many of the small top-level helpers run a
 * user callback and an activity callback in a fixed order.
 */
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
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.unit.dp
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import com.NortaRel.ai.ui.theme.ReaderTheme
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import com.NortaRel.ai.data.model.DefaultVoices
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FavoriteBorder
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguages
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import com.NortaRel.ai.ui.theme.LocalStrings
import kotlinx.coroutines.CoroutineScope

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
    bookmarks: SnapshotStateList<Bookmark>,
    showBookmarkToastState: MutableState<Boolean>,
    strings: AppStrings
) {
    // Reading through `by` delegates inside the composable subscribes it to these states, so a
    // change to any of them recomposes the pager. syncParaIndex, however, is only used inside the
    // initialPageIdx remember, so a later change to it does not move the pager by itself.
    val narrationStatus by narrationStatusState
    val currentParaIndex by currentParaIndexState
    val displayParagraphs by displayParagraphsState
    val fontSize by fontSizeState
    val readerFont by readerFontState
    val bookMeta by bookMetaState
    val syncParaIndex by syncParaIndexState
    val readingMode by readingModeState
    // These are `var` delegates, so assigning isTracking, currentPageFirstPara, pageNavTarget or
    // pendingNarrationPage here writes straight into the holders the caller passed in, and every
    // other reader of those holders sees the change.
    var isTracking by isTrackingState
    var currentPageFirstPara by currentPageFirstParaState
    var pageNavTarget by pageNavTargetState
    var pendingNarrationPage by pendingNarrationPageState

    val density = LocalDensity.current
    // Ref holders are plain objects, not snapshot state, so writing new values into them does not
    // by itself recompose this function. Pagination uses whatever the refs held at the last
    // composition.
    val frozenHeight = frozenScreenHeight.element
    val frozenWidth = frozenScreenWidth.element
    val textMeasurer = rememberTextMeasurer()

    // Body text style used both to measure and, through readerPage, to draw. Line height is 1.65
    // times the font size, and font padding is turned off so measured heights carry no extra font
    // padding.
    val pageTextStyle = TextStyle(
        fontSize = fontSize.sp,
        fontFamily = readerFont.family,
        textAlign = TextAlign.Justify,
        lineHeight = (fontSize * 1.65f).sp,
        platformStyle = PlatformTextStyle(
            includeFontPadding = false
        )
    )

    // The title style is 2 sp larger and bold, with the same 1.65 ratio; for fontSize 18 the title
    // is 20 sp with a 33 sp line height.
    val titleTextStyle = pageTextStyle.copy(
        fontSize = (fontSize + 2f).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = ((fontSize + 2f) * 1.65f).sp
    )

    // Usable page height is the frozen height minus the top and footer paddings, never below 120
    // px. For 2000 − 150 − 200 it is 1650, while 300 − 150 − 200 would give −50 and is raised to
    // 120. Only the frozen size is a key, so a change to the padding refs alone keeps the old
    // value.
    val availableHeightPx = remember(frozenHeight, frozenWidth) {
        (frozenHeight - frozenTopPad.element - frozenFooterPad.element).toInt().coerceAtLeast(120)
    }
    // Usable width removes the side padding on both sides, with the same 120 px floor; for a
    // frozen width of 1080 and side padding 48 it is 1080 − 96 = 984.
    val availableWidthPx = remember(frozenHeight, frozenWidth) {
        (frozenWidth - frozenSidePad.element * 2f).toInt().coerceAtLeast(120)
    }

    val topPaddingDp = with(density) { frozenTopPad.element.toDp() }
    val footerHeightDp = with(density) { frozenFooterPad.element.toDp() }
    val sidePaddingDp = with(density) { frozenSidePad.element.toDp() }

    // Converts the 1.65 line heights to pixels. For fontSize 18 at density 2.75 and font scale 1,
    // the body line is 29.7 sp, about 81.7 px. That makes the paragraph spacing below about 40.8
    // px and the space before a title about 122.5 px.
    val lineHeightPx = with(density) { (fontSize * 1.65f).sp.toPx() }
    val titleLineHeightPx = with(density) { ((fontSize + 2f) * 1.65f).sp.toPx() }

    val paraSpacingPx = lineHeightPx * 0.5f
    val titleSpacingBeforeLogicalPx = lineHeightPx * 1.5f

    // Images take a fixed block of ten body lines. The same count goes to readerPage as imgLines
    // and, converted to dp, as imageHeightDp, so the height reserved here matches the value handed
    // to the page drawer.
    val IMAGE_HEIGHT_LINES = 10

    // Rebuilt whenever the text, the font or any measured size changes. Each page is the index of
    // the paragraph that opened it plus its chunks. A paragraph that crosses a page boundary
    // appears as separate chunks on consecutive pages, each tagged with its source index.
    val pages = remember(displayParagraphs, fontSize, readerFont, availableWidthPx, availableHeightPx, lineHeightPx, titleLineHeightPx, paraSpacingPx, titleSpacingBeforeLogicalPx) {
        // Text with line breaks keeps them but drops blank lines and shrinks runs of two or more
        // spaces to one, so "a  b\n\n c" becomes "a b\n c". Text without line breaks has every
        // whitespace run turned into one space and is trimmed.
        fun cleanText(s: String): String {
            var t = s
            if (t.contains("\n")) {
                t = t.split("\n").filter { it.isNotBlank() }.joinToString("\n") { it.replace(Regex(" {2,}"), " ") }
            } else {
                t = t.replace(Regex("\\s+"), " ").trim()
            }
            return t
        }

        // All three helpers lay out the text with the same style and width constraint that are
        // passed on for drawing; this one returns how many wrapped lines the text takes.
        fun measurePhysicalLines(text: String, isTitle: Boolean): Int =
            textMeasurer.measure(
                text,
                style = if (isTitle) titleTextStyle else pageTextStyle,
                constraints = Constraints(maxWidth = availableWidthPx)
            ).lineCount

        // Returns the character offset just after the given wrapped line, which is where a chunk
        // is cut so it ends exactly on a line boundary.
        fun getLineEnd(text: String, isTitle: Boolean, line: Int): Int =
            textMeasurer.measure(
                text,
                style = if (isTitle) titleTextStyle else pageTextStyle,
                constraints = Constraints(maxWidth = availableWidthPx)
            ).getLineEnd(line)

        // Returns the real laid-out height in pixels, used to check a chunk against the space left
        // instead of trusting the line-count estimate.
        fun measureChunkHeightPx(text: String, isTitle: Boolean): Float =
            textMeasurer.measure(
                text,
                style = if (isTitle) titleTextStyle else pageTextStyle,
                constraints = Constraints(maxWidth = availableWidthPx)
            ).size.height.toFloat()

        // Each page: index of its first paragraph and its (paragraph index, text) chunks
        val result = mutableListOf<Pair<Int, List<Pair<Int, String>>>>()
        // Running state of the page being filled: its chunks, the paragraph index that opened it,
        // the pixels used so far, and whether the previous paragraph was a title.
        var currentPageChunks = mutableListOf<Pair<Int, String>>()
        var firstItemInPageIdx = 0
        var currentHeight = 0f
        var lastWasTitle = false

        // Does nothing for an empty page, so repeated flushes never add blank pages.
        // firstItemInPageIdx is not reset here; it is set again when the next chunk opens a page.
        fun flushPage() {
            if (currentPageChunks.isNotEmpty()) {
                result.add(firstItemInPageIdx to currentPageChunks)
                currentPageChunks = mutableListOf()
                currentHeight = 0f
            }
        }

        // Paragraphs are processed in order, so pages come out with non-decreasing first indices.
        // The lookups below rely on this when they pick the last page at or before a paragraph.
        displayParagraphs.forEachIndexed { index, item ->
            val startedWithTitleMarker = item.startsWith("\u0001TITLE:")
            val startedWithImageMarker = item.startsWith("\u0000IMG:")

            // A title starts a fresh page unless the page is still empty or the paragraph before
            // was also a title, so a run of titles stays together on one page.
            if (startedWithTitleMarker && currentPageChunks.isNotEmpty() && !lastWasTitle) {
                flushPage()
            }
            lastWasTitle = startedWithTitleMarker

            if (startedWithImageMarker) {
                // An image is placed whole and reserves ten lines plus paragraph spacing, about
                // 857 px with an 81.7 px line. If that does not fit, the page is flushed first; an
                // image taller than the page still lands alone on its own page.
                val itemHeight = IMAGE_HEIGHT_LINES * lineHeightPx + paraSpacingPx
                if (currentHeight + itemHeight > availableHeightPx) flushPage()
                if (currentPageChunks.isEmpty()) firstItemInPageIdx = index
                currentPageChunks.add(index to item)
                currentHeight += itemHeight
            } else {
                // cleanText runs on the whole item, marker prefix included, and its result is what
                // gets measured and cut.
                val displayText = cleanText(item)
                val currentLineHeight = if (startedWithTitleMarker) titleLineHeightPx else lineHeightPx
                // The extra space before a title is used only when the title does not open the
                // page, and only for its first chunk.
                val titleSpacingBeforeItem = if (startedWithTitleMarker && currentPageChunks.isNotEmpty()) titleSpacingBeforeLogicalPx else 0f

                val totalLines = measurePhysicalLines(displayText, startedWithTitleMarker)
                // charOffset points into displayText at the first character not yet placed;
                // startLine counts the lines already placed out of totalLines.
                var charOffset = 0
                var startLine = 0
                var isFirstChunk = true

                while (startLine < totalLines) {
                    val currentSpacing = if (isFirstChunk) titleSpacingBeforeItem else 0f
                    val spaceLeft = availableHeightPx - currentHeight - currentSpacing

                    // Not even one line fits, so the page is flushed and this paragraph becomes
                    // the opener of the next page. isFirstChunk is cleared so the title spacing is
                    // not charged at the top of the new page.
                    if (spaceLeft < currentLineHeight) {
                        flushPage()
                        firstItemInPageIdx = index
                        isFirstChunk = false
                        continue
                    }

                    // Lines that fit after reserving the trailing paragraph spacing, at least one.
                    // With 1650 px free, 40.8 px spacing and an 81.7 px line, that is 1609.2 /
                    // 81.7, giving 19 lines.
                    val linesAvailableOnPage = ((spaceLeft - paraSpacingPx) / currentLineHeight).toInt().coerceAtLeast(1)
                    val linesLeftForThisPart = totalLines - startLine
                    var linesToDraw = minOf(linesAvailableOnPage, linesLeftForThisPart)

                    val remainingText = displayText.substring(charOffset)
                    var subEndOffset = 0

                    // Takes linesToDraw lines and measures them, retrying with one line fewer
                    // until the measured chunk fits or only one line is left.
                    while (true) {
                        // If every remaining line fits, the rest of the text is taken. Otherwise
                        // the cut goes at the end of line linesToDraw − 1 of remainingText,
                        // clamped to at least one character so the outer loop always advances.
                        subEndOffset = if (linesToDraw >= linesLeftForThisPart) {
                            remainingText.length
                        } else {
                            getLineEnd(remainingText, startedWithTitleMarker, linesToDraw - 1).coerceIn(1, remainingText.length)
                        }

                        val rawSubChunk = remainingText.substring(0, subEndOffset).trim()
                        val subChunk = if (startedWithTitleMarker && charOffset == 0) "\u0001TITLE:" + rawSubChunk + "\u0001" else rawSubChunk

                        if (subChunk.isNotEmpty()) {
                            // Height is measured on the unwrapped chunk with the title or body
                            // style. Spacing before and after is then added to get the space the
                            // chunk takes on the page.
                            val subChunkHeight = measureChunkHeightPx(rawSubChunk, startedWithTitleMarker)
                            val chunkTotalHeight = currentSpacing + subChunkHeight + paraSpacingPx
                            val margin = 0.5f

                            // A 0.5 px margin absorbs float rounding. Because shrinking stops at
                            // one line, a single line is always placed even when it overflows, and
                            // the page is then flushed below.
                            if (chunkTotalHeight > spaceLeft + margin && linesToDraw > 1) {
                                // Measured chunk is taller than estimated: retry with one line less
                                linesToDraw -= 1
                                continue
                            }
                            if (currentPageChunks.isEmpty()) firstItemInPageIdx = index
                            currentPageChunks.add(index to subChunk)
                            currentHeight += chunkTotalHeight
                        }
                        // A chunk that trims to nothing adds no entry, but its characters are
                        // still skipped by the offset update below.
                        break
                    }

                    // Moves past the placed text and any whitespace after it, so the next chunk
                    // never starts with a space or line break left over from the cut.
                    charOffset += subEndOffset
                    while (charOffset < displayText.length && displayText[charOffset].isWhitespace()) charOffset++
                    startLine += linesToDraw
                    isFirstChunk = false
                    // A page that is exactly full or overfull is closed at once rather than
                    // waiting for the next paragraph.
                    if (currentHeight >= availableHeightPx) flushPage()
                }
            }
        }
        // Closes the last partial page. An empty paragraph list still yields one page holding (0,
        // [(0, "")]), so the pager never has zero pages.
        flushPage()
        if (result.isEmpty()) listOf(0 to listOf(0 to "")) else result
    }

    // ─── Page list with pseudo-pages ───────────────────────────────────────
    // Index -2 = cover image, index -1 = annotation, index 0+ = regular pages
    val allPages = remember(pages, bookMeta) {
        // Zero, one or two pseudo-pages come first, so pager positions are not page numbers. With
        // both a cover and an annotation, text page k sits at pager index k + 2, and all lookups
        // below go through each entry's first value instead.
        buildList<Pair<Int, List<Pair<Int, String>>>> {
            // Pseudo-page index -2: cover image card (if cover exists)
            if (!bookMeta?.coverBase64.isNullOrEmpty()) {
                add(-2 to listOf(-2 to "\u0000COVER"))
            }
            // Pseudo-page index -1: annotation/description
            if (!bookMeta?.annotation.isNullOrEmpty()) {
                add(-1 to listOf(-1 to "\u0000ANNOTATION"))
            }
            addAll(pages)
        }
    }

    // Last page that starts at or before the synced paragraph
    val initialPageIdx = remember(allPages) {
        // Walks the list backwards; after previous() returns an entry, nextIndex() is that entry's
        // position. Pseudo-pages are skipped by the non-negative check, and 0 is used when nothing
        // matches. With pages starting at paragraphs 0, 5 and 12 behind two pseudo-pages and
        // syncParaIndex 7, the result is pager index 3.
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

    // initialPage is only used when the state is first created. The pageCount lambda reads
    // allPages on each call, so the count follows rebuilt page lists.
    val pagerState = rememberPagerState(
        initialPage = initialPageIdx,
        pageCount = { allPages.size }
    )

    // Carry the continuous-list position over to the pager when the reading mode changes
    val currentPages by rememberUpdatedState(allPages)
    // snapshotFlow emits the current mode right away and again on each change. Each emission finds
    // the last page whose first paragraph lies between 0 and the continuous list's first visible
    // item index, comparing those two numbers directly, and jumps there without animation.
    LaunchedEffect(Unit) {
        snapshotFlow { readingMode }.collect {
            val firstVisible = listState.firstVisibleItemIndex
            val idx = currentPages.indexOfLast { it.first in 0..firstVisible }
            if (idx >= 0 && idx != pagerState.currentPage) {
                pagerState.scrollToPage(idx)
            }
        }
    }

    // Sync pager to narration
    LaunchedEffect(currentParaIndex) {
        // Runs only while narration is active and the user is not scrolling. It is keyed on
        // currentParaIndex alone, so a status change by itself does not re-run it. The loop keeps
        // the last page starting at or before the narrated paragraph and stops at the first page
        // starting after it; for starts [-2, -1, 0, 5, 12] and paragraph 7 it picks index 3.
        if (narrationStatus != NarrationStatus.Idle && !isTracking && allPages.isNotEmpty()) {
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

    // Reading currentPage here subscribes the composition to it, so the effect below restarts
    // whenever the visible page changes.
    val currentPageIdx = pagerState.currentPage

    // Save the first paragraph of the visible page and report progress
    LaunchedEffect(currentPageIdx) {
        // Walks back from the current page to the nearest real page. On a pseudo-page, which
        // always precedes every real page, nothing is found, no progress is saved and
        // currentPageFirstPara drops to 0.
        var calculatedStableParaIndex = -1
        for (i in pagerState.currentPage downTo 0) {
            val firstParaIdx = allPages.getOrNull(i)?.first ?: continue
            if (firstParaIdx >= 0) {
                calculatedStableParaIndex = firstParaIdx
                break
            }
        }
        if (calculatedStableParaIndex >= 0) {
            // Saved under "lastPara" with apply(), which updates the in-memory preferences at once
            // and writes to disk in the background; the index is then reported to the caller.
            readingPrefs.edit().putInt("lastPara", calculatedStableParaIndex).apply()
            onProgressUpdate(calculatedStableParaIndex)
        }
        currentPageFirstPara = calculatedStableParaIndex.coerceAtLeast(0)
        // Keeps currentPageFirstPara inside displayParagraphs: an out-of-range index falls back to
        // 0, while an empty paragraph list leaves the value as it is.
        if (displayParagraphs.isNotEmpty() && currentPageFirstPara >= displayParagraphs.size) {
            currentPageFirstPara = 0
        }
    }

    // Also watch for explicit page-jump targets (sync TTS seek)
    LaunchedEffect(pageNavTarget) {
        // −1 means no pending jump. A page that starts exactly at the target is preferred,
        // otherwise the last page starting at or before it, so target 7 with pages starting at 0,
        // 5 and 12 lands on the page starting at 5. The target is reset to −1 even when no page
        // matches, so the same paragraph can be requested again.
        val target = pageNavTarget
        if (target >= 0) {
            val idx = allPages.indexOfFirst { it.first == target }
                .let { if (it < 0) allPages.indexOfLast { p -> p.first in 0..target } else it }
            if (idx >= 0) pagerState.scrollToPage(idx)
            pageNavTarget = -1
        }
    }

    // While the user leafs through pages, remember the page the narration is on
    LaunchedEffect(isTracking) {
        // isTracking follows the pager's scrolling. So when a scroll starts during narration, this
        // records the page narration is on if it differs from the shown page, and it clears that
        // record once scrolling ends.
        if (!isTracking) {
            pendingNarrationPage = -1
        } else if (narrationStatus != NarrationStatus.Idle) {
            val narrationPage = allPages.indexOfLast { it.first in 0..currentParaIndex }
            if (narrationPage >= 0 && narrationPage != pagerState.currentPage) {
                pendingNarrationPage = narrationPage
            }
        }
    }

    // Mirror the pager's scroll state into isTracking
    LaunchedEffect(pagerState) {
        // isScrollInProgress is also true during the scrollToPage and animateScrollToPage calls in
        // this function, so those set isTracking too. A narration change during such a move is
        // then skipped by the follow effect above.
        snapshotFlow { pagerState.isScrollInProgress }.collect { isScrolling ->
            isTracking = isScrolling
        }
    }

    val imageHeightDp = with(density) { (lineHeightPx * IMAGE_HEIGHT_LINES).toDp() }

    val scope = rememberCoroutineScope()
    // The tapped width is split into thirds: the left third advances to the next page, the right
    // third goes back one page, and the middle passes the tap to tapZone as fractions of the size.
    // On a 1080 px wide page, x = 200 turns forward, x = 900 turns back, and x = 540 sends 0.5 as
    // the horizontal fraction. isTracking is set before animating so the follow logic treats the
    // turn as a user move.
    val handleZoneTap: (Offset, IntSize) -> Unit = { offset, size ->
        val zoneW = size.width / 3f
        when {
            offset.x < zoneW -> {
                scope.launch {
                    isTracking = true
                    // Clamped to the last page, so a forward tap on the final page animates to the
                    // page already shown; the back tap is clamped at 0 the same way.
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
            userScrollEnabled = true
        ) { pageIdx ->
            val rawPage = allPages.getOrNull(pageIdx)
            // getOrNull guards against a pager index outside the current list. A missing entry
            // gives no chunks and a null first index, which falls into the regular-page branch
            // below.
            val pageData = rawPage?.second ?: emptyList()
            val firstParaIdx = rawPage?.first

            // The pseudo-page indices −2 and −1 pick the cover and annotation layouts; every other
            // value, null included, draws a text page.
            when (firstParaIdx) {
                -2 -> {
                    // ── COVER PAGE ────────────────────────────────────────────
                    Box(modifier = Modifier.fillMaxSize().background(rc.background).pointerInput(handleZoneTap) {
                        // Taps on the pseudo-pages go through the three-zone handler, using the
                        // full page box size from the pointer input scope.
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
                    Box(modifier = Modifier.fillMaxSize().background(rc.background).pointerInput(handleZoneTap) {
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
                    readerPage(
                        pageIdx = pageIdx,
                        allPages = allPages,
                        handleZoneTap = tapZone,
                        rc = rc,
                        sidePad = sidePaddingDp,
                        topPad = topPaddingDp,
                        footerPad = footerHeightDp,
                        longPressedParaIndex = longPressedParaIndexState,
                        bookMeta = bookMetaState,
                        pageStyle = pageTextStyle,
                        titleStyle = titleTextStyle,
                        density = density,
                        spacingBeforeTitlePx = titleSpacingBeforeLogicalPx,
                        lineHeightPx = lineHeightPx,
                        spacingAfterPx = paraSpacingPx,
                        textMeasurer = textMeasurer,
                        availW = availableWidthPx,
                        availH = availableHeightPx,
                        imgLines = IMAGE_HEIGHT_LINES,
                        longPressedReadFromIndex = longPressedReadFromIndexState,
                        longPressedOffsetY = longPressedOffsetYState,
                        imgHeightDp = imageHeightDp,
                        narrationStatus = narrationStatusState,
                        currentParaIndex = currentParaIndexState,
                        frozenTopPad = frozenTopPad,
                        bmPrefs = bmPrefs,
                        pagerState = pagerState,
                        vm = vm,
                        displayParagraphs = displayParagraphsState,
                        bookmarks = bookmarks,
                        showBookmarkToast = showBookmarkToastState,
                        s = strings,
                        pendingNarrationPage = pendingNarrationPageState,
                        readerFont = readerFontState
                    )
                }
            }
        }
    }
}

// Clears the long-pressed paragraph selection.
fun resetLongPressedParaIndex(longPressedParaIndex: MutableIntState) {
    // −1 is the value meaning that no paragraph is long-pressed.
    longPressedParaIndex.intValue = -1
}

// Rounded player-colored surface that hosts the paragraph action content.
@Composable
fun readerParagraphSurface(
    rc: ReaderColors,
    firstParaIndex: Int,
    bmPrefs: SharedPreferences,
    allPages: List<Pair<Int, List<Pair<Int, String>>>>,
    pagerState: PagerState,
    vm: ReaderViewModel,
    displayParagraphs: State<List<String>>,
    bookmarks: SnapshotStateList<Bookmark>,
    showBookmarkToast: MutableState<Boolean>,
    longPressedParaIndex: MutableIntState,
    s: AppStrings,
    longPressedReadFromIndex: MutableIntState,
    pendingNarrationPage: MutableIntState
) {
    // Card around the paragraph actions: 8 dp outer padding, 12 dp corners, the player background
    // color and an 8 dp shadow. All state is passed through unchanged to readerParagraphContent.
    val shape = RoundedCornerShape(12.dp)
    val baseColor = rc.playerBg

    Surface(
        modifier = Modifier.padding(8.dp),
        shape = shape,
        color = baseColor,
        shadowElevation = 8.dp
    ) {
        readerParagraphContent(
            firstParaIndex = firstParaIndex,
            bmPrefs = bmPrefs,
            rc = rc,
            allPages = allPages,
            pagerState = pagerState,
            vm = vm,
            displayParagraphs = displayParagraphs,
            bookmarks = bookmarks,
            showBookmarkToast = showBookmarkToast,
            longPressedParaIndex = longPressedParaIndex,
            s = s,
            longPressedReadFromIndex = longPressedReadFromIndex,
            pendingNarrationPage = pendingNarrationPage
        )
    }
}

// Top bar: back button, book title and author, action icons, and the settings panel below.
@Composable
internal fun ReaderTopBar(
    onBack: () -> Unit,
    rc: ReaderColors, s: AppStrings,
    bookTitle: State<String>, readerFont: MutableState<ReaderFont>, bookMeta: State<BookMeta?>,
    showSettings: MutableState<Boolean>, showBookmarks: MutableState<Boolean>,
    showContents: MutableState<Boolean>, showBookInfo: MutableState<Boolean>,
    showTopBar: MutableState<Boolean>, fontSize: State<Float>, brightness: MutableFloatState,
    readerTheme: ReaderTheme, onThemeChange: (ReaderTheme) -> Unit,
    listState: LazyListState, readingMode: MutableState<ReadingMode>,
    currentPageFirstPara: MutableIntState, syncParaIndex: MutableState<Int>,
    vm: ReaderViewModel
) {
    Column {
        // Padding by the status-bar insets keeps the row below the system status bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { ReaderBackIcon(s, rc) }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The title uses the reader's chosen font family and is cut to one line. The
                // author line appears only when both the metadata and an author are present.
                Text(bookTitleOf(bookTitle), color = rc.text, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold, fontFamily = readerFontOf(readerFont).family,
                    maxLines = 1)
                bookMetaOf(bookMeta)?.author?.let {
                    Text(it, color = rc.secondaryText, fontSize = 12.sp, maxLines = 1)
                }
            }
            // remember without keys creates each click lambda once, so it keeps the state holders
            // from the first composition. Opening bookmarks, contents or book info also receives
            // showTopBar, while the settings toggle only gets showSettings.
            IconButton(onClick = remember {
                { openBookmarks(showBookmarks, showTopBar) }
            }) { BookmarksIcon(s, rc) }
            IconButton(onClick = remember {
                { openContents(showContents, showTopBar) }
            }) { ContentsIcon(s, rc) }
            IconButton(onClick = remember {
                { toggleSettings(showSettings) }
            }) { SettingsIcon(s, rc) }
            IconButton(onClick = remember {
                { openBookInfo(showBookInfo, showTopBar) }
            }) { InfoIcon(s, rc) }
        }

        // The settings panel is shown and hidden with animation under the bar whenever the
        // showSettings flag flips.
        AnimatedVisibility(visible = showSettingsOf(showSettings)) {
            // ReaderSurface runs in this AnimatedVisibilityScope.
            ReaderSurface(rc, s, vm, readerFont, fontSize,
                brightness, onThemeChange, readerTheme, listState, readingMode,
                currentPageFirstPara, syncParaIndex)
        }
    }
}

/**
 * Narration player laid out as a thin progress bar, a row of voice, favorite, language, provider
 * and background-generation controls, the chapter title, a status line and the playback buttons.
 * Most controls call onActivity alongside their own callback. Everything it shows comes from its
 * parameters, except three pieces of state it keeps itself: the language-menu flag, the cache-hit
 * memory and the loading-dot counter.
 */
@Composable
private fun BottomPlayer(
    currentIndex: Int,
    totalParagraphs: Int,
    isPlaying: Boolean,
    isLoadingAudio: Boolean,
    voiceName: String,
    colors: ReaderColors,
    chapterTitle: String,
    narrationStatus: NarrationStatus,
    strings: AppStrings,
    isTracking: Boolean,
    fromCache: Boolean,
    readingLanguage: ReadingLanguage,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    ttsProvider: TtsProvider,
    isAuthenticated: Boolean,
    onSetTtsProvider: (TtsProvider) -> Unit,
    onSetNormProvider: (TtsProvider) -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    bgBookGenState: com.NortaRel.ai.ui.viewmodel.BgBookGenState,
    onBgGen: () -> Unit,
    onPlayPause: () -> Unit,
    onSkipForward: () -> Unit,
    onSkipBack: () -> Unit,
    onToggleTracking: () -> Unit,
    onOpenVoicePicker: () -> Unit,
    onStop: () -> Unit,
    onActivity: () -> Unit,
    onCloudProviderBlocked: () -> Unit,
) {
    // The language menu's open flag is local to the player, so it starts closed each time the
    // player enters composition.
    val showLangMenu = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 2dp progress
        val progressFraction = if (totalParagraphs > 0) currentIndex.toFloat() / totalParagraphs else 0f
        // Fraction of paragraphs reached, or 0 when there are none; paragraph 45 of 300 fills 0.15
        // of the bar.
        LinearProgressIndicator(
            progress = { progressFraction },
            modifier = Modifier.fillMaxWidth().height(2.dp),
            color = colors.primary,
            trackColor = colors.divider,
        )

        // ── Единая строка: выбор голоса | избранное | язык | провайдер | фоновая генерация книги ─
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 1) Выбор голоса — левая группа
            Icon(
                imageVector = Icons.Filled.RecordVoiceOver,
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp)
                    .clickable {
                        // The icon reports activity and then opens the picker; the voice name next
                        // to it opens the picker without calling onActivity.
                        onActivity()
                        onOpenVoicePicker()
                    },
                tint = colors.primary,
            )
            Spacer(modifier = Modifier.width(5.dp))
            // With the on-device provider, the local device profile name is always shown instead
            // of voiceName. An empty name shows strings.ttsVoice in the secondary color.
            val effectiveVoiceName =
                if (ttsProvider == TtsProvider.LOCAL_DEVICE)
                    DefaultVoices.LOCAL_DEVICE_PROFILE.name
                else voiceName
            Text(
                text = effectiveVoiceName.ifEmpty { strings.ttsVoice },
                fontSize = 11.sp,
                fontFamily = FontFamily.Serif,
                color = if (effectiveVoiceName.isEmpty()) colors.secondaryText else colors.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .weight(1f)
                    .clickable { onOpenVoicePicker() },
            )

            // 2) ❤️ — Избранное
            IconButton(
                onClick = { onToggleFavorite(); onActivity() },
                modifier = Modifier.size(28.dp),
            ) {
                if (isFavorite) {
                    Icon(Icons.Filled.Favorite, contentDescription = null, tint = colors.primary, modifier = Modifier.size(18.dp))
                } else {
                    Icon(Icons.Outlined.FavoriteBorder, contentDescription = null, tint = colors.secondaryText, modifier = Modifier.size(18.dp))
                }
            }

            Spacer(modifier = Modifier.width(6.dp))

            // 3) Выпадающий список языков
            Box {
                // The chip label is the flag and short name; the second argument is true whenever
                // a language other than "original" is selected.
                PlayerChip(
                    "${readingLanguage.flag} ${langShortName(readingLanguage)}",
                    readingLanguage.code != "original",
                    colors,
                    { showLangMenu.value = true; onActivity() },
                )
                // Height is capped at 320 dp so a long list scrolls inside the menu.
                DropdownMenu(
                    expanded = showLangMenu.value,
                    onDismissRequest = { showLangMenu.value = false; onActivity() },
                    modifier = Modifier
                        // Список прокручиваемый — высота ограничена.
                        .heightIn(max = 320.dp)
                        .background(colors.playerBg)
                        // Любое касание внутри меню — активность пользователя.
                        .pointerInput(Unit) {
                            // Watches events in the Initial pass, before the menu items see them,
                            // and consumes nothing. Every touch in the menu therefore counts as
                            // activity while item clicks still work; the loop ends when the
                            // modifier leaves composition.
                            awaitPointerEventScope {
                                while (true) {
                                    awaitPointerEvent(PointerEventPass.Initial)
                                    onActivity()
                                }
                            }
                        },
                ) {
                    // The reading-language entries offered for the current provider.
                    LanguageMenuItems(ttsProvider, readingLanguage, onActivity, onSetReadingLanguage, colors, strings, showLangMenu)
                }
            }

            Spacer(modifier = Modifier.width(4.dp))

            // 4) Выпадающий список провайдера голосов
            TtsProviderDropdown(
                ttsProvider,
                isAuthenticated,
                colors,
                { provider ->
                    onActivity()
                    // A cloud provider without sign-in only triggers onCloudProviderBlocked and
                    // changes nothing. Otherwise the provider is set, and for cloud providers
                    // onSetNormProvider receives that same TTS provider value.
                    if (provider.isCloud && !isAuthenticated) {
                        onCloudProviderBlocked()
                    } else {
                        onSetTtsProvider(provider)
                        if (provider.isCloud) onSetNormProvider(provider)
                    }
                },
                onActivity,
            )

            Spacer(modifier = Modifier.width(4.dp))

            // 5) Фоновая генерация книги — крайнее справа: крутится пока строится.
            val isBgGenRunning = bgBookGenState is com.NortaRel.ai.ui.viewmodel.BgBookGenState.Running
            // While generation runs, the angle animates from 0 to 360 every 1200 ms and restarts.
            // When it stops, the zero-length tween snaps the icon back to 0.
            val bgGenRotation by animateFloatAsState(
                targetValue = if (isBgGenRunning) 360f else 0f,
                animationSpec = if (isBgGenRunning)
                    infiniteRepeatable(animation = tween(durationMillis = 1200), repeatMode = RepeatMode.Restart)
                else tween(durationMillis = 0),
                label = "bgGenRotation",
            )
            IconButton(
                onClick = { onBgGen(); onActivity() },
                modifier = Modifier.size(28.dp),
            ) {
                // The icon is a sync symbol in the primary color while generation runs and a flash
                // symbol in the secondary color otherwise.
                Icon(
                    imageVector = if (isBgGenRunning) Icons.Filled.Sync else Icons.Filled.FlashOn,
                    contentDescription = null,
                    tint = if (isBgGenRunning) colors.primary else colors.secondaryText,
                    modifier = Modifier.size(18.dp).rotate(bgGenRotation),
                )
            }
        }

        HorizontalDivider(color = colors.divider.copy(alpha = 0.4f))

        // Chapter title (tiny grey)
        if (chapterTitle.isNotEmpty()) {
            Text(
                text = chapterTitle,
                fontSize = 11.sp,
                fontFamily = FontFamily.Serif,
                color = colors.secondaryText,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 3.dp),
            )
        }

        // Статус + счётчик абзацев — ОДНА СТРОКА
        val hadCacheHit = remember { mutableStateOf<Boolean?>(null) }
        // hadCacheHit is null until the first value arrives. While audio loads it follows
        // fromCache, and after loading it keeps the last value seen, so the status line keeps
        // showing the cache result of the last load.
        LaunchedEffect(fromCache, isLoadingAudio) {
            if (isLoadingAudio) hadCacheHit.value = fromCache
            else if (hadCacheHit.value == null) hadCacheHit.value = fromCache
        }
        var dotStep by remember { mutableIntStateOf(0) }
        // While loading, dotStep cycles 0, 1, 2, 3 every 500 ms. When isLoadingAudio changes, the
        // effect is cancelled and restarted, so after loading ends the counter stays at its last
        // value.
        LaunchedEffect(isLoadingAudio) {
            if (isLoadingAudio) {
                dotStep = 0
                while (true) { delay(500); dotStep = (dotStep + 1) % 4 }
            }
        }
        // dotStep 2, for example, gives two dots after the label.
        val dots = ".".repeat(dotStep)

        // Preparing shows the status's own message, and Idle shows the tap-to-listen hint. Every
        // other status shows the current and total paragraph numbers followed by a cache label;
        // paragraph 12 of 300 while loading a fresh clip at dotStep 3 gives that counter, the
        // preparing label and three dots.
        val statusText = when (narrationStatus) {
            is NarrationStatus.PreparingFirst -> narrationStatus.message
            is NarrationStatus.Idle -> strings.tapToListen
            else -> {
                val paragraphInfo = "$currentIndex из $totalParagraphs"
                // Order matters: a load in progress decides the label first, then the remembered
                // result of the last load; with no information the label is empty.
                val cacheLabel = when {
                    isLoadingAudio && fromCache -> "  ✓ Из кэша"
                    isLoadingAudio -> "  подготовка$dots"
                    hadCacheHit.value == true -> "  ✓ Из кэша"
                    hadCacheHit.value == false -> "  Генерация$dots"
                    else -> ""
                }
                "$paragraphInfo$cacheLabel"
            }
        }
        Text(
            text = statusText,
            color = colors.secondaryText,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        // Управление: ⏪ ▶/⏸ ⏩ [👆] ⏹  — равномерно размазаны к краям экрана.
        // SpaceEvenly раскладывает пять блоков по равным зазорам от левого до правого
        // края, а не сжимает всё кучкой по центру.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ⏪ Назад
            TextButton(onClick = onSkipBack) { Text("⏪", fontSize = 22.sp, color = colors.primary) }

            // ▶/⏸ Центральная кнопка
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .background(colors.primary, RoundedCornerShape(27.dp))
                    .clickable(onClick = onPlayPause),
                contentAlignment = Alignment.Center,
            ) {
                // While loading, the center button shows a spinner in place of the play or pause
                // icon but stays clickable.
                if (isLoadingAudio) CircularProgressIndicator(Modifier.size(24.dp), Color.White, strokeWidth = 2.dp)
                else Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, Modifier.size(30.dp), Color.White)
            }

            // ⏩ Вперёд
            TextButton(onClick = onSkipForward) { Text("⏩", fontSize = 22.sp, color = colors.primary) }

            // 👆 Режим касания
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(if (isTracking) colors.primary else Color.Transparent, RoundedCornerShape(18.dp))
                    .clickable(onClick = onToggleTracking),
                contentAlignment = Alignment.Center,
            ) {
                // The follow toggle has a filled primary background and a white icon while
                // isTracking is true.
                Icon(Icons.Filled.TouchApp, contentDescription = strings.ttsFollow, modifier = Modifier.size(22.dp),
                    tint = if (isTracking) Color.White else colors.secondaryText)
            }

            // ⏹ Стоп — крайняя правая кнопка
            IconButton(onClick = onStop) {
                Text("⏹", fontSize = 22.sp, color = colors.text)
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// CLEAN READER PLAYER
// ─────────────────────────────────────────────────────────────────────────────

fun progressIdentity(progress: Float): Float = progress
/**
 * Opens the voice picker before reporting activity; toggleFavoriteAndActivity below follows the
 * same callback-then-activity order.
 */
fun voicePickerAndActivity(onVoicePicker: () -> Unit, onActivity: () -> Unit) { onVoicePicker(); onActivity() }
fun voicePicker(onVoicePicker: () -> Unit) { onVoicePicker() }
fun toggleFavoriteAndActivity(onToggleFavorite: () -> Unit, onActivity: () -> Unit) { onToggleFavorite(); onActivity() }
/** Favorite heart icon, filled and red when the book is a favorite. */
@Composable
fun FavoriteIcon(isFavorite: Boolean, rc: ReaderColors) {
    // The icon is 16 dp. The non-favorite outline takes the theme's secondary text color, while
    // the favorite red is a fixed color that ignores the theme.
    Icon(
        if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        null,
        Modifier.size(16.dp),
        tint = if (isFavorite) Color(0xFFE53935) else rc.secondaryText,
    )
}

/**
 * Sets the menu flag before reporting activity; closeLangMenuAndActivity does the same with false.
 */
fun openLangMenuAndActivity(onActivity: () -> Unit, showLangMenu: MutableState<Boolean>) {
    setShowLangMenu(showLangMenu, true)
    onActivity()
}

fun closeLangMenuAndActivity(onActivity: () -> Unit, showLangMenu: MutableState<Boolean>) {
    setShowLangMenu(showLangMenu, false)
    onActivity()
}

/**
 * Reading-language menu items. The selected language gets a check mark as
 * trailing icon; a divider follows the "original" and "ru" entries.
 */
@Composable
fun ColumnScope.LanguageMenuItems(
    ttsProvider: TtsProvider,
    readingLanguage: ReadingLanguage,
    onActivity: () -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    rc: ReaderColors,
    s: AppStrings,
    showLangMenu: MutableState<Boolean>,
) {
    // With SPEECH_KIT only the original, Russian and English entries are offered.
    val availableLangs: List<com.NortaRel.ai.data.model.ReadingLanguage> =
        when (ttsProvider) {
            TtsProvider.SPEECH_KIT -> ReadingLanguages.ALL.filter {
                it.code == "original" ||
                it.code == "ru" ||
                it.code == "en"
            }
            else -> ReadingLanguages.ALL
        }

    // Selection compares language codes, not objects, so any ReadingLanguage with the same code
    // counts as selected.
    availableLangs.forEach { lang ->
        val sel = lang.code == readingLanguage.code
        DropdownMenuItem(
            { LanguageFlagRow(lang, s, sel, rc) },
            onClick = remember(lang, onActivity, onSetReadingLanguage) { { selectLanguage(onActivity, onSetReadingLanguage, lang, showLangMenu) } },
            trailingIcon = if (sel) {
                { CheckIcon(rc) }
            } else null,
        )
        if (lang.code == "original" || lang.code == "ru") {
            HorizontalDivider(thickness = 0.5.dp, color = rc.divider)
        }
    }
}

/**
 * Flag + label row of a language menu item. The selected language is drawn
 * in the primary color and semi-bold.
 */
@Composable
fun LanguageFlagRow(lang: ReadingLanguage, s: AppStrings, sel: Boolean, rc: ReaderColors) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(lang.flag, fontSize = 16.sp); Spacer(Modifier.width(8.dp))
        // The "original" entry shows the localized s.originalLang text instead of a native name.
        Text(
            if (lang.code == "original") s.originalLang else lang.nameNative,
            color = if (sel) rc.primary else rc.text,
            fontSize = 13.sp, fontFamily = FontFamily.Serif,
            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Reports activity, applies the language, then closes the menu.
 */
fun selectLanguage(
    onActivity: () -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    lang: ReadingLanguage,
    showLangMenu: MutableState<Boolean>,
) {
    onActivity()
    onSetReadingLanguage(lang)
    setShowLangMenu(showLangMenu, false)
}

@Composable
fun CheckIcon(rc: ReaderColors) {
    Icon(
        Icons.Filled.Check,
        null,
        Modifier.size(14.dp),
        tint = rc.primary,
    )
}

/**
 * Handles a provider pick. A cloud provider chosen while not authenticated
 * calls [onCloudProviderBlocked] instead of selecting it. Otherwise the
 * normalization provider is set to the chosen provider's default before
 * the TTS provider itself is switched.
 */
fun providerSelected(
    onActivity: () -> Unit,
    isAuthenticated: Boolean,
    onCloudProviderBlocked: () -> Unit,
    onSetNormProvider: (NormalizationProvider) -> Unit,
    onSetTtsProvider: (TtsProvider) -> Unit,
    provider: TtsProvider,
) {
    // Activity is reported first, even when the pick is then blocked.
    onActivity()
    if (provider.isCloud && !isAuthenticated) {
        onCloudProviderBlocked()
        return
    }
    // Seed the normalization provider with the default for the picked TTS provider.
    when (provider) {
        TtsProvider.SPEECH_KIT -> onSetNormProvider(NormalizationProvider.YANDEX_GPT)
        TtsProvider.ELEVEN_LABS -> onSetNormProvider(NormalizationProvider.OPEN_AI)
        TtsProvider.LOCAL_DEVICE -> onSetNormProvider(NormalizationProvider.OFF)
    }
    onSetTtsProvider(provider)
}

// Current background rotation angle.
internal fun rotationValue(bgRotation: State<Float>): Float = bgRotation.value

/**
 * Runs the generation callback before reporting activity.
 */
fun bgGenAndActivity(onBgGen: () -> Unit, onActivity: () -> Unit) {
    onBgGen()
    onActivity()
}


// Shows a spinner while the cost is being calculated, otherwise the cost text.
@Composable
private fun backgroundGenerationBoxContent(
    rc: ReaderColors,
    isCalcLoading: MutableState<Boolean>,
    costText: MutableState<String>
) {
    // Empty cost text is drawn in the secondary color, and non-empty text in the main text color.
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        if (backgroundGenerationDialogIsCalcLoading(isCalcLoading)) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = rc.primary,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = backgroundGenerationDialogCostText(costText),
                color = if (backgroundGenerationDialogCostText(costText).isEmpty()) rc.secondaryText else rc.text,
                fontSize = 13.sp,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Turns the spinner on and clears the old text before launching, so the loading state shows while
 * estimateBackgroundGenerationCost suspends. The coroutine then writes the returned text and turns
 * the spinner off, in that order. The job belongs to the passed scope and is cancelled with it.
 */
internal fun startBackgroundGenerationClick(
    scope: CoroutineScope,
    isCalcLoading: MutableState<Boolean>,
    costText: MutableState<String>,
    vm: ReaderViewModel,
    localProvider: MutableState<TtsProvider>
) {
    setBackgroundGenerationDialogIsCalcLoading(isCalcLoading, true);
    setBackgroundGenerationDialogCostText(costText, "");
    scope.launch {
        val cost = vm.estimateBackgroundGenerationCost(backgroundGenerationLocalProvider(localProvider))
        setBackgroundGenerationDialogCostText(costText, cost)
        setBackgroundGenerationDialogIsCalcLoading(isCalcLoading, false)
    }
}

/**
 * Fixed label for the cost-estimate button, drawn centered in the primary color with the serif
 * family.
 */
@Composable
private fun RowScope.calculateCostButtonLabel(rc: ReaderColors) {
    Text(
        text = "\u0420\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u0442\u044c \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c",
        color = rc.primary,
        fontSize = 13.sp,
        fontFamily = FontFamily.Serif,
        textAlign = TextAlign.Center
    )
}

internal fun confirmBackgroundGenerationClick(
    onDismiss: () -> Unit,
    onSetTtsProvider: (TtsProvider) -> Unit,
    onSetNormProvider: (NormalizationProvider) -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    vm: ReaderViewModel,
    currentVoiceId: String,
    localProvider: MutableState<TtsProvider>,
    costText: MutableState<String>,
    localLang: MutableState<ReadingLanguage>
) {
    // The on-device TTS plays from the player; no cloud generation is started for it.
    if (backgroundGenerationLocalProvider(localProvider) == TtsProvider.LOCAL_DEVICE) {
        // The notice is written into the cost-text area and the dialog stays open, since onDismiss
        // is only called in the other branch.
        setBackgroundGenerationDialogCostText(costText, "\u0414\u043b\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0433\u043e TTS \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 Play \u0432 \u043f\u043b\u0435\u0435\u0440\u0435. \u041e\u0431\u043b\u0430\u0447\u043d\u0430\u044f \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f.");
    } else {
        // Player settings are switched to the dialog's provider, the matching normalization
        // provider and the language before generation starts, so the player and the background job
        // use the same choices. SPEECH_KIT pairs with YANDEX_GPT, and every other provider with
        // OPEN_AI.
        onSetTtsProvider(backgroundGenerationLocalProvider(localProvider));
        if (backgroundGenerationLocalProvider(localProvider) == TtsProvider.SPEECH_KIT) {
            onSetNormProvider(NormalizationProvider.YANDEX_GPT);
        } else {
            onSetNormProvider(NormalizationProvider.OPEN_AI);
        }
        onSetReadingLanguage(backgroundGenerationLocalLang(localLang));
        // The provider, normalization provider and language are passed explicitly from the
        // dialog's own state rather than read back from the settings just applied. The dialog
        // closes only after this call returns.
        vm.startBackgroundBookGeneration(currentVoiceId, backgroundGenerationLocalProvider(localProvider), if (backgroundGenerationLocalProvider(localProvider) == TtsProvider.SPEECH_KIT) {
            NormalizationProvider.YANDEX_GPT
        } else {
            NormalizationProvider.OPEN_AI
        }, backgroundGenerationLocalLang(localLang));
        onDismiss();
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookmarksSheet(
    bookmarks: List<Bookmark>,
    rc: ReaderColors,
    onBookmark: (Bookmark) -> Unit,
    onDelete: (Bookmark) -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit
) {
    // Strings come from the LocalStrings composition local rather than a parameter.
    // onDismissRequest fires when the sheet is swiped away or tapped outside, and the content
    // composable receives every action callback.
    val s = LocalStrings.current
    ModalBottomSheet(onDismissRequest = onDismiss) {
        BookmarksSheetContent(bookmarks, rc, s, onBookmark, onDelete, onClearAll)
    }
}
