/*
 * Shows a PDF book as rendered page bitmaps, either one page per swipe in a HorizontalPager or as
 * a continuous LazyColumn, and drives narration of those pages through PdfReaderViewModel.
 * PdfReaderScreen collects the ViewModel's flows and keeps the reading mode and bookmarks per book
 * in SharedPreferences. It holds every panel flag as a MutableState object and hands those holders
 * to the top bar, the player bar and the long-press sheet, which flip them directly. A set of
 * LaunchedEffects moves the pager or list to a requested page, restores the saved position once
 * pages exist, follows the narrated page while tracking is on, and reports each visible-page
 * change back to the ViewModel. Page bitmaps are requested lazily per item with produceState,
 * keyed on page index and pixel width.
 */
package com.NortaRel.ai.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.theme.readerColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModelFactory
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.edit
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.repository.PlaybackState
import com.NortaRel.ai.ui.theme.ReaderColors
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.Refresh
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.LinearProgressIndicator

// PDF reader screen: a paged (HorizontalPager) or a continuous (LazyColumn) reading mode,
// a page scrubber on the right edge, a top bar and a narration player bar at the bottom.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfReaderScreen(
    bookPath: String,
    onBack: () -> Unit,
    onProgressUpdate: (Float) -> Unit = {},
    onShowSystemUI: () -> Unit = {},
    onHideSystemUI: () -> Unit = {},
    authRepository: AuthRepository = AuthRepository(LocalContext.current),
    vm: PdfReaderViewModel = viewModel(
        factory = PdfReaderViewModelFactory(LocalContext.current, bookPath, authRepository)
    )
) {
    // Always uses the sepia theme.
    val rc = readerColors(ReaderTheme.SEPIA)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val isLoading       by vm.isLoading.collectAsState()
    val error           by vm.error.collectAsState()
    val pageCount       by vm.pageCount.collectAsState()
    // currentPage is the ViewModel's saved page. The effects below write it through
    // saveCurrentPage and also read it to position the pager or list, so it links the two reading
    // modes.
    val currentPage     by vm.currentPage.collectAsState()
    val title           by vm.bookTitle.collectAsState()
    val bookMeta        by vm.bookMeta.collectAsState()
    val chapters        by vm.chapters.collectAsState()
    val narrationStatus by vm.narrationStatus.collectAsState()
    val playbackState   by vm.playbackState.collectAsState()
    val currentVoiceId  by vm.currentVoiceIdState.collectAsState()
    val currentVoiceName by vm.currentVoiceNameState.collectAsState()
    val readingLanguage by vm.readingLanguage.collectAsState()
    val ttsProvider     by vm.ttsProvider.collectAsState()
    val bgBookGenState   by vm.bgBookGenState.collectAsState()

    // Persist reading mode per book
    val readingPrefs = remember {
        // The preference file name embeds the hash of bookPath, so each book path gets its own
        // file; bookmarks use the same scheme with a different prefix.
        context.getSharedPreferences("reading_progress_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    }
    // Read once, when first remembered. A missing key falls back to the string PAGE, and a stored
    // name that is not a ReadingMode constant makes valueOf throw, which runCatching also turns
    // into PAGE.
    val readingModeState = remember {
        mutableStateOf(
            runCatching {
                ReadingMode.valueOf(readingPrefs.getString("pdf_mode", null) ?: "PAGE")
            }.getOrDefault(ReadingMode.PAGE)
        )
    }
    // Delegate over the same holder that is passed to PdfTopBar, so a mode written through that
    // holder recomposes this screen and reaches the persistence effect on the next line.
    var readingMode by readingModeState
    // Also runs on first composition, so the loaded mode is written straight back; after that each
    // mode switch rewrites the key, and apply saves it asynchronously.
    LaunchedEffect(readingMode) { readingPrefs.edit().putString("pdf_mode", readingMode.name).apply() }

    // Bookmarks, stored per book as a JSON array of {idx, preview}
    val bmPrefs = remember {
        context.getSharedPreferences("bookmarks_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    }
    // Filled once when first remembered. runCatching wraps the whole loop, so a malformed entry
    // stops loading at that point: with three stored entries where the second lacks preview, only
    // the first is added.
    val bookmarks = remember {
        mutableStateListOf<Bookmark>().apply {
            runCatching {
                val array = JSONArray(bmPrefs.getString("list", "[]") ?: "[]")
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    // The stored idx is the zero-based page number, which Bookmark keeps as
                    // paragraphIndex; later navigation feeds it straight into navTarget.
                    add(Bookmark(item.getInt("idx"), item.getString("preview")))
                }
            }
        }
    }

    // Rewrites the whole list on each change instead of patching it, so after a remove or a clear
    // the stored JSON matches the in-memory list exactly.
    fun saveBookmarks() {
        val array = JSONArray()
        bookmarks.forEach { array.put(JSONObject().put("idx", it.paragraphIndex).put("preview", it.preview)) }
        bmPrefs.edit().putString("list", array.toString()).apply()
    }

    // State (the holders are handed to the top bar, the player and the page sheet)
    val showTopBarState      = remember { mutableStateOf(false) }
    val showPlayerState      = remember { mutableStateOf(false) }
    val showSettingsState    = remember { mutableStateOf(false) }
    val showBookmarksState   = remember { mutableStateOf(false) }
    val showContentsState    = remember { mutableStateOf(false) }
    val showBookInfoState    = remember { mutableStateOf(false) }
    val showVoicePickerState = remember { mutableStateOf(false) }
    val showAllConfirmState  = remember { mutableStateOf(false) }
    val showAuthRequiredDialogState = remember { mutableStateOf(false) }
    val isTrackingState      = remember { mutableStateOf(false) }
    // -1 means no page sheet is open; any value of 0 or more opens the ModalBottomSheet for that
    // zero-based page.
    val longPressedPageState = remember { mutableIntStateOf(-1) }
    val favoriteVoicesState  = remember { mutableStateOf<List<VoiceProfile>>(emptyList()) }
    var showTopBar      by showTopBarState
    var showPlayer      by showPlayerState
    var showSettings    by showSettingsState
    var showBookmarks   by showBookmarksState
    var showContents    by showContentsState
    var showBookInfo    by showBookInfoState
    var showVoicePicker by showVoicePickerState
    var showLangPicker  by remember { mutableStateOf(false) }
    var showAllConfirm  by showAllConfirmState
    var showAuthRequiredDialog by showAuthRequiredDialogState
    var isTracking      by isTrackingState
    var longPressedPage   by longPressedPageState
    var favoriteVoices    by favoriteVoicesState
    // -1 means no pending jump. Writing a page index here triggers the navigation effect below,
    // which scrolls there and then writes -1 back.
    var navTarget         by remember { mutableIntStateOf(-1) }

    // Written by the scrubber's drag handler and read in two places: an effect that scrolls the
    // pager or list, and the scrubber itself, which draws the thumb at the dragged page rather
    // than at currentPage while a drag is in progress.
    var fsDragging by remember { mutableStateOf(false) }
    var fsDragPage by remember { mutableIntStateOf(0) }

    // Opens the player bar and starts tracking when narration starts from Idle/Error;
    // stops tracking once narration is Idle or Error again.
    var prevStatus by remember { mutableStateOf<NarrationStatus>(NarrationStatus.Idle) }
    // Keyed on the status, so it runs once per distinct status value. AuthRequired only raises the
    // dialog flag; the flag is cleared only by the dialog.
    LaunchedEffect(narrationStatus) {
        if (narrationStatus is NarrationStatus.AuthRequired) {
            showAuthRequiredDialog = true
        }
        // Only a move from Idle or Error into Playing or PreparingFirst counts as a start. Idle
        // then PreparingFirst opens the player and turns tracking on, but the later PreparingFirst
        // then Playing step leaves the panels as the user set them.
        val wasStopped = prevStatus is NarrationStatus.Idle || prevStatus is NarrationStatus.Error
        val nowActive = narrationStatus is NarrationStatus.Playing || narrationStatus is NarrationStatus.PreparingFirst
        val gone      = narrationStatus is NarrationStatus.Idle || narrationStatus is NarrationStatus.Error
        if (wasStopped && nowActive) {
            showPlayer = true
            isTracking = true
        }
        // Tracking goes off on every return to Idle or Error, so the next start turns it on again
        // even if the user switched it off earlier.
        if (gone) isTracking = false
        // Updated last, so the checks above always compare with the status seen in the previous
        // run.
        prevStatus = narrationStatus
    }

    // The initial page is clamped, since currentPage may briefly exceed the page count.
    val pagerState = rememberPagerState(
        initialPage = currentPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0)),
        pageCount = { pageCount }
    )
    // Clamped only from below here; once pageCount becomes positive the restore effect below
    // scrolls to a page clamped into range.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = currentPage.coerceAtLeast(0))

    // Reports the visible page back to the ViewModel and the caller.
    LaunchedEffect(readingMode, pageCount) {
        // With no pages there is nothing to observe, and the progress value below would divide by
        // zero.
        if (pageCount <= 0) return@LaunchedEffect
        // The collect calls never complete on their own; the effect is cancelled and restarted
        // when readingMode or pageCount changes, which switches observation to the container now
        // on screen.
        when (readingMode) {
            ReadingMode.PAGE -> snapshotFlow { pagerState.currentPage }
                .distinctUntilChanged()
                .collect { page ->
                    vm.saveCurrentPage(page)
                    // Progress is one-based over the page count: page 0 of 10 reports 0.1 and page
                    // 9 reports 1.0. distinctUntilChanged keeps frames that stay on the same page
                    // from saving it again.
                    onProgressUpdate((page + 1).toFloat() / pageCount)
                }
            else -> snapshotFlow { listState.firstVisibleItemIndex }
                .distinctUntilChanged()
                .collect { page ->
                    vm.saveCurrentPage(page)
                    onProgressUpdate((page + 1).toFloat() / pageCount)
                }
        }
    }

    // Jumps to a requested page (contents, bookmarks, scrubber), then clears the request.
    LaunchedEffect(navTarget, readingMode) {
        // Rejects the -1 sentinel and any page outside the current count, for example a bookmark
        // for page 40 in a 30-page document.
        if (navTarget !in 0 until pageCount) return@LaunchedEffect
        when (readingMode) {
            ReadingMode.PAGE -> pagerState.scrollToPage(navTarget)
            else -> listState.scrollToItem(navTarget)
        }
        // Writing -1 lets the same target be requested again later: choosing the same bookmark
        // twice still changes the state from -1 to that page and restarts the effect. The reset
        // itself restarts the effect too, which then stops at the guard.
        navTarget = -1
    }

    // Restores the saved position once, after the pages have loaded.
    var positionRestored by remember { mutableStateOf(false) }
    // currentPage here is the value captured in this composition, which is the ViewModel's saved
    // page at the moment pageCount first becomes positive.
    LaunchedEffect(pageCount) {
        if (pageCount <= 0 || positionRestored) return@LaunchedEffect
        // Clamped because the saved page may lie past the end: a saved page 12 in a 10-page
        // document restores to page 9.
        val target = currentPage.coerceIn(0, pageCount - 1)
        when (readingMode) {
            ReadingMode.PAGE -> pagerState.scrollToPage(target)
            else -> listState.scrollToItem(target)
        }
        // Once set, later pageCount changes no longer move the view, so reloading the count does
        // not pull the reader back.
        positionRestored = true
    }

    // Keeps the current page when the reading mode changes.
    LaunchedEffect(readingMode) {
        // Skipped before the first restore, so on start only the restore effect positions the
        // view. currentPage was last saved from the container being left, so the newly shown one
        // opens at the same page.
        if (positionRestored && pageCount > 0 && currentPage in 0 until pageCount) {
            when (readingMode) {
                ReadingMode.PAGE -> pagerState.scrollToPage(currentPage)
                else             -> listState.scrollToItem(currentPage)
            }
        }
    }

    // Follows the narrated page while tracking is on.
    LaunchedEffect(playbackState.currentIndex, isTracking) {
        // currentIndex is the narrated page; negative values and indexes past pageCount are
        // ignored. Turning tracking back on re-runs this effect and jumps to the page being read,
        // with animation.
        val page = playbackState.currentIndex
        if (isTracking && page >= 0 && page < pageCount) {
            when (readingMode) {
                ReadingMode.PAGE -> pagerState.animateScrollToPage(page)
                else             -> listState.animateScrollToItem(page)
            }
        }
    }

    // While the scrubber is dragged, the pager or list follows the dragged page.
    LaunchedEffect(fsDragPage, fsDragging) {
        // Each new fsDragPage during a drag restarts this effect and jumps without animation, so
        // the view follows the finger page by page; when the drag ends nothing further happens
        // here and the normal position reporting takes over.
        if (fsDragging && fsDragPage in 0 until pageCount) {
            when (readingMode) {
                ReadingMode.PAGE -> pagerState.scrollToPage(fsDragPage)
                else             -> listState.scrollToItem(fsDragPage)
            }
        }
    }

    // Children stack in order: reading content, then the scrubber, the top bar and the bottom
    // column, so each later child draws above the earlier ones.
    Box(modifier = Modifier.fillMaxSize().background(rc.background), contentAlignment = Alignment.TopStart) {

        // Branch order sets priority: loading beats an error, an error beats an empty document,
        // and only then is the reading mode consulted.
        when {
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center), color = rc.primary
            )
            // The delegated error property cannot be smart-cast after the null check, hence the
            // elvis fallback, which reads "Error".
            error != null -> Text(
                text     = error ?: "Ошибка",
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color    = rc.text
            )
            // The message reads "The document has no pages".
            pageCount <= 0 -> Text(
                text     = "В документе нет страниц",
                modifier = Modifier.align(Alignment.Center),
                color    = rc.text
            )
            readingMode == ReadingMode.PAGE -> {
                // A tap flips the top bar, makes the player match it, closes the settings panel
                // and shows or hides the system bars to agree, so one tap shows both bars and the
                // next hides both. A long press records this page, which opens the page sheet.
                HorizontalPager(
                    state            = pagerState,
                    modifier         = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars),
                    pageSpacing      = 8.dp,
                ) { page ->
                    PdfPageView(
                        vm          = vm,
                        index       = page,
                        modifier    = Modifier.fillMaxSize().pdfTapGestures(page, onTap = {
                            showTopBar = !showTopBar
                            showPlayer = showTopBar
                            showSettings = false
                            if (showTopBar) onShowSystemUI() else onHideSystemUI()
                        }, onLongPress = { longPressedPage = page }),
                    )
                }
            }
            else -> {
                // Same tap and long-press behaviour as the pager, but each item is a PdfScrollPage
                // with a caption. Items are indexed by page number, so firstVisibleItemIndex is
                // the page number used for saving and progress.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars),
                    state    = listState,
                    contentPadding = PaddingValues(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(pageCount) { page ->
                        PdfScrollPage(
                            vm          = vm,
                            index       = page,
                            total       = pageCount,
                            rc          = rc,
                            modifier    = Modifier.fillMaxWidth().padding(horizontal = 10.dp).pdfTapGestures(page, onTap = {
                                showTopBar = !showTopBar
                                showPlayer = showTopBar
                                showSettings = false
                                if (showTopBar) onShowSystemUI() else onHideSystemUI()
                            }, onLongPress = { longPressedPage = page }),
                        )
                    }
                }
            }
        }

        // Page scrubber on the right edge; dragging it moves the pager or list.
        if (!isLoading && error == null && pageCount > 1) {
            // The enclosing check requires at least two pages, so the divisions by pageCount - 1
            // in this block never divide by zero.
            val density = LocalDensity.current
            val thumbHeight = 46.dp
            BoxWithConstraints(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .width(40.dp)
            ) {
                // The thumb travels over the box height minus its own height, so it stays inside
                // the box; the floor of 1 keeps later divisions finite on a very short box.
                // Example: a 1000 px box with a 92 px thumb gives a 908 px track.
                val thumbPx = with(density) { thumbHeight.toPx() }
                val trackPx = (with(density) { maxHeight.toPx() } - thumbPx).coerceAtLeast(1f)
                // While dragging, the thumb shows the dragged page rather than the saved one, so
                // it does not snap back while the pager or list catches up.
                val shownPage = if (fsDragging) fsDragPage else currentPage
                // Linear map from page to pixels: with 11 pages and a 908 px track, page 5 sits at
                // 5 / 10 * 908 = 454 px from the top.
                val thumbOffset = shownPage.coerceIn(0, pageCount - 1).toFloat() / (pageCount - 1) * trackPx

                // Inverse of the thumb map, measured from the thumb's centre: with the numbers
                // above, a touch at y = 500 gives (500 - 46) / 908 * 10 = 5. Touches above the
                // first half-thumb or below the last clamp to the first or last page.
                fun pageAt(y: Float): Int =
                    ((y - thumbPx / 2).coerceIn(0f, trackPx) / trackPx * (pageCount - 1)).roundToInt()

                // The full-height box takes the drag, so the finger can start anywhere on the 40
                // dp strip, not only on the thumb. pointerInput restarts when pageCount or trackPx
                // change, so pageAt uses the current count and track length.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(pageCount, trackPx) {
                            // The first touch point already selects a page; each move marks its
                            // change consumed and picks a page again, and both end and cancel just
                            // clear fsDragging.
                            detectVerticalDragGestures(
                                onDragStart  = { offset ->
                                    fsDragging = true
                                    fsDragPage = pageAt(offset.y)
                                },
                                onDragEnd    = { fsDragging = false },
                                onDragCancel = { fsDragging = false },
                            ) { change, _ ->
                                change.consume()
                                fsDragPage = pageAt(change.position.y)
                            }
                        }
                )
                // Drawing only: this thin gray bar takes no input and is placed by thumbOffset
                // from the top of the strip.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset { IntOffset(0, thumbOffset.roundToInt()) }
                        .width(6.dp)
                        .height(thumbHeight)
                        .background(Color.Gray.copy(alpha = 0.6f))
                )
            }
        }

        // Top bar overlay
        AnimatedVisibility(
            visible  = showTopBar,
            enter    = fadeIn() + slideInVertically { -it },
            exit     = fadeOut() + slideOutVertically { -it },
            modifier = Modifier.align(Alignment.TopCenter)
        ) {
            // The PDF's own top bar: back (saving the position), title and author, bookmarks,
            // contents, the reading-mode settings panel and book info.
            PdfTopBar(
                rc             = rc,
                vm             = vm,
                onShowSystemUI = onShowSystemUI,
                onBack         = onBack,
                title          = vm.bookTitle.collectAsState(),
                bookMeta       = vm.bookMeta.collectAsState(),
                showBookmarks  = showBookmarksState,
                showTopBar     = showTopBarState,
                showContents   = showContentsState,
                chapters       = vm.chapters.collectAsState(),
                showSettings   = showSettingsState,
                showBookInfo   = showBookInfoState,
                readingMode    = readingModeState,
            )
        }

        // Background generation card and player bar, anchored to the bottom
        Column(
            modifier          = Modifier.align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // bgBookGenState is a delegated property, so Kotlin cannot smart-cast it after the is
            // check and the explicit cast on the next line is needed. The card sits above the
            // player bar because the Column stacks from the top.
            if (bgBookGenState is BgBookGenState.Running) {
                val running = bgBookGenState as BgBookGenState.Running
                // The card's Stop button cancels the whole background generation through the
                // ViewModel.
                BgGenCard(running.done, running.total, rc) { vm.cancelBackgroundBookGeneration() }
            }
            AnimatedVisibility(
                visible  = showPlayer,
                enter    = fadeIn() + slideInVertically { it },
                exit     = fadeOut() + slideOutVertically { it },
            ) {
                // The PDF's own player bar: play from the visible page, previous/next page, voice,
                // provider, normalizer and language menus, tracking, and "narrate all".
                BottomPlayerContent(
                    authRepository         = authRepository,
                    rc                     = rc,
                    narrationStatus        = { narrationStatus },
                    vm                     = vm,
                    currentPage            = { currentPage },
                    pageCount              = { pageCount },
                    ttsProvider            = { ttsProvider },
                    currentVoiceId         = { currentVoiceId },
                    currentVoiceName       = { currentVoiceName },
                    playbackState          = { playbackState },
                    chapters               = { chapters },
                    favoriteVoices         = favoriteVoicesState,
                    isTracking             = isTrackingState,
                    readingLanguage        = { readingLanguage },
                    showVoicePicker        = showVoicePickerState,
                    showAuthRequiredDialog = showAuthRequiredDialogState,
                    bgBookGenState         = { bgBookGenState },
                    showAllConfirm         = showAllConfirmState,
                )
            }
        }
    }

    // Context menu for a long-pressed page
    if (longPressedPage >= 0) {
        // The page is copied before building the sheet, so its actions use the page that was
        // pressed even after longPressedPage is reset to -1.
        val menuPage = longPressedPage
        // Dismissing writes -1, which removes the sheet on the next composition.
        ModalBottomSheet(
            onDismissRequest = { longPressedPage = -1 },
            containerColor   = rc.surface,
        ) {
            // The PDF's page sheet: add a bookmark (shown one-based), read from this page
            // (the player bar is opened at once), regenerate the page's audio (logged in).
            PageSheetContent(
                page                   = menuPage,
                rc                     = rc,
                bmPrefs                = bmPrefs,
                vm                     = vm,
                authRepository         = authRepository,
                bookmarks              = bookmarks,
                longPressedPage        = longPressedPageState,
                showPlayer             = showPlayerState,
                showAuthRequiredDialog = showAuthRequiredDialogState,
            )
        }
    }

    // Confirmation before narrating the whole document in the background: the title asks whether
    // to narrate the entire document and the body shows the page count. Confirm closes the dialog
    // first, then starts generation; Cancel only closes it.
    if (showAllConfirm) {
        AlertDialog(
            onDismissRequest = { showAllConfirm = false },
            confirmButton    = {
                TextButton(onClick = { showAllConfirm = false; vm.startBackgroundBookGeneration() }) {
                    Text("Озвучить", color = rc.primary)
                }
            },
            dismissButton    = {
                TextButton(onClick = { showAllConfirm = false }) { Text("Отмена") }
            },
            title            = { Text("Озвучить весь документ?") },
            text             = { Text("Страниц: $pageCount") },
        )
    }

    // Raised from several places: an AuthRequired status, the voice picker or whole-book narration
    // without login, and page regeneration. It reads "Sign-in required" and asks the user to sign
    // in to use narration; OK only closes it.
    if (showAuthRequiredDialog) {
        AlertDialog(
            onDismissRequest = { showAuthRequiredDialog = false },
            confirmButton    = {
                TextButton(onClick = { showAuthRequiredDialog = false }) { Text("OK") }
            },
            title            = { Text("Требуется вход") },
            text             = { Text("Войдите в аккаунт, чтобы использовать озвучку.") },
        )
    }

    // Bookmark navigation reuses navTarget, so a bookmark's paragraphIndex is treated as a
    // zero-based page. Deleting one entry or clearing all rewrites the stored list through the
    // local saveBookmarks.
    if (showBookmarks) {
        BookmarksSheet(
            bookmarks,
            rc,
            { navTarget = it.paragraphIndex; showBookmarks = false },
            { bookmarks.remove(it); saveBookmarks() },
            {
                bookmarks.clear()
                saveBookmarks()
            },
            { showBookmarks = false },
        )
    }

    // Chapter entries also navigate through navTarget, with paragraphIndex read as a page number;
    // the top bar button that opens this sheet is disabled when there are no chapters.
    if (showContents) {
        ContentsSheet(
            chapters,
            rc,
            { navTarget = it.paragraphIndex; showContents = false },
            { showContents = false },
        )
    }

    // Book info is drawn only once metadata has loaded; with null metadata nothing appears while
    // the flag stays set.
    if (showBookInfo) {
        bookMeta?.let { meta ->
            BookInfoSheet(meta) { showBookInfo = false }
        }
    }

    // The picker gets the current voice, the set of favourite ids for lookups and the full
    // favourite list. Picking a voice applies it with the current provider and closes the sheet.
    if (showVoicePicker) {
        VoicePickerSheet(
            currentVoiceId,
            favoriteVoices.map { it.voiceId }.toSet(),
            favoriteVoices,
            ttsProvider,
            readingLanguage.code,
            { voice -> vm.setVoice(voice.voiceId, ttsProvider, voice.name); showVoicePicker = false },
            { voice ->
                favoriteVoices = if (favoriteVoices.any { it.voiceId == voice.voiceId }) {
                    // Toggling changes only this screen's list, the one the player bar's
                    // favourite button also edits; it is not stored.
                    favoriteVoices.filterNot { it.voiceId == voice.voiceId }
                } else {
                    // Appends the voice; the any check above keeps voiceId unique within the list.
                    favoriteVoices + voice
                }
            },
            { showVoicePicker = false },
            authRepository,
        )
    }

    if (showLangPicker) {
        LanguagePickerSheet(
            readingLanguage,
            { vm.setReadingLanguage(it); showLangPicker = false },
            { showLangPicker = false },
            rc,
        )
    }
}

// No-op callbacks used as defaults.
@Suppress("unused")
private fun ignoreFloat(@Suppress("UNUSED_PARAMETER") v: Float) = Unit

@Suppress("unused")
private fun ignoreAction() = Unit

@Suppress("unused")
private fun ignoreOtherAction() = Unit

private val State<Boolean>.readIsLoading: Boolean get() = value
private val State<String>.readError: String get() = value

/**
 * Returns the State's current value, so reading it inside a composable subscribes to that state
 * just like reading value directly.
 */
internal val State<Int>.readPageCount: Int get() = value
private val State<Int>.readCurrentPage: Int get() = value
private val State<String>.readTitle: String get() = value
private val State<BookMeta>.readBookMeta: BookMeta get() = value
private val State<List<BookChapter>>.readChapters: List<BookChapter> get() = value
private val State<NarrationStatus>.readNarrationStatus: NarrationStatus get() = value
private val State<PlaybackState>.readPlaybackState: PlaybackState get() = value
private val State<String>.readCurrentVoiceId: String get() = value
private val State<String>.readCurrentVoiceName: String get() = value
private val State<ReadingLanguage>.readReadingLanguage: ReadingLanguage get() = value
private val State<TtsProvider>.readTtsProvider: TtsProvider get() = value
private val State<BgBookGenState>.readBgBookGenState: BgBookGenState get() = value

/**
 * Reads and writes the reading mode through its holder; when the holder is PdfReaderScreen's
 * readingModeState, a write recomposes the screen and triggers its persistence effect.
 */
internal val MutableState<ReadingMode>.readReadingMode: ReadingMode get() = value
internal fun MutableState<ReadingMode>.writeReadingMode(mode: ReadingMode) { value = mode }

/**
 * Serialises bookmarks in the same {idx, preview} JSON array, under the same list key, that
 * PdfReaderScreen reads on start, replacing the stored list as a whole.
 */
internal fun saveBookmarks(bookmarks: SnapshotStateList<Bookmark>, bmPrefs: SharedPreferences?) {
    val arr = JSONArray()
    bookmarks.forEach { bm ->
        arr.put(JSONObject().apply {
            put("idx", bm.paragraphIndex)
            put("preview", bm.preview)
        })
    }
    // bmPrefs must be non-null here: the !! throws NullPointerException otherwise. The core-ktx
    // edit helper applies asynchronously by default.
    bmPrefs!!.edit { putString("list", arr.toString()) }
}

private val MutableState<Boolean>.readShowTopBar: Boolean get() = value
private fun MutableState<Boolean>.writeShowTopBar(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowPlayer: Boolean get() = value
private fun MutableState<Boolean>.writeShowPlayer(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowSettings: Boolean get() = value
internal fun MutableState<Boolean>.writeShowSettings(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowBookmarks: Boolean get() = value
private fun MutableState<Boolean>.writeShowBookmarks(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowContents: Boolean get() = value
private fun MutableState<Boolean>.writeShowContents(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowBookInfo: Boolean get() = value
private fun MutableState<Boolean>.writeShowBookInfo(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowVoicePicker: Boolean get() = value
private fun MutableState<Boolean>.writeShowVoicePicker(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowLangPicker: Boolean get() = value
private fun MutableState<Boolean>.writeShowLangPicker(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowAllConfirm: Boolean get() = value
private fun MutableState<Boolean>.writeShowAllConfirm(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowAuthRequiredDialog: Boolean get() = value
private fun MutableState<Boolean>.writeShowAuthRequiredDialog(show: Boolean) { value = show }
private val MutableState<Boolean>.readIsTracking: Boolean get() = value
private fun MutableState<Boolean>.writeIsTracking(tracking: Boolean) { value = tracking }

private val MutableIntState.readLongPressedPage: Int get() = intValue

private val MutableState<List<VoiceProfile>>.readFavoriteVoices: List<VoiceProfile> get() = value
private fun MutableState<List<VoiceProfile>>.writeFavoriteVoices(list: List<VoiceProfile>) { value = list }

private val MutableIntState.readNavTarget: Int get() = intValue
private fun MutableIntState.writeNavTarget(target: Int) { intValue = target }

private inline val MutableState<Boolean>.readFsDragging: Boolean get() = value
private fun MutableState<Boolean>.writeFsDragging(dragging: Boolean) { value = dragging }
private inline val MutableIntState.readFsDragPage: Int get() = intValue
private fun MutableIntState.writeFsDragPage(page: Int) { intValue = page }

/**
 * Treats the top bar and the player as one group: if either is visible, both plus the settings
 * panel are hidden together with the system UI; otherwise both bars are shown. Settings are never
 * reopened here, so after a hide and a show the panel stays closed.
 */
internal fun togglePanels(
    onHideUI: () -> Unit, onShowUI: () -> Unit,
    showTopBar: MutableState<Boolean>, showPlayer: MutableState<Boolean>, showSettings: MutableState<Boolean>,
) {
    val panelsVisible = showTopBar.value || showPlayer.value
    if (panelsVisible) {
        showTopBar.value = false
        showPlayer.value = false
        showSettings.value = false
        onHideUI()
    } else {
        showTopBar.value = true
        showPlayer.value = true
        onShowUI()
    }
}

private val MutableState<NarrationStatus>.readPrevStatus: NarrationStatus get() = value
private fun MutableState<NarrationStatus>.writePrevStatus(status: NarrationStatus) { value = status }

/**
 * Page count floored at one, for use as a divisor or a count: 0 becomes 1 and 7 stays 7.
 */
internal inline val State<Int>.atLeastOnePage: Int get() = readPageCount.coerceAtLeast(1)

private val MutableState<Boolean>.readPositionRestored: Boolean get() = value
private fun MutableState<Boolean>.writePositionRestored(restored: Boolean) { value = restored }

@Composable
private fun PagerScope.horizontalPageContent(
    vm: PdfReaderViewModel,
    onHideSystemUI: () -> Unit,
    onShowSystemUI: () -> Unit,
    showTopBar: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    longPressedPage: MutableIntState,
    index: Int,
) {
    val toggle = remember(onHideSystemUI, onShowSystemUI) { { togglePanels(onHideSystemUI, onShowSystemUI, showTopBar, showPlayer, showSettings) } }
    val onLongPress = remember { { page: Int -> longPressedPage.writeLongPressedPage(page) } }
    PdfPageView(vm, index, Modifier.fillMaxSize().padding(horizontal = 0.dp, vertical = 8.dp).pdfTapGestures(index, toggle, onLongPress))
}

/**
 * Stores the long-pressed page; a value of 0 or more is the page the sheet acts on, and -1 means
 * none.
 */
private fun MutableIntState.writeLongPressedPage(page: Int) { intValue = page }
private fun LazyListScope.pageItems(
    pageCount: State<Int>,
    vm: PdfReaderViewModel,
    rc: ReaderColors,
    onHideSystemUI: () -> Unit,
    onShowSystemUI: () -> Unit,
    showTopBar: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    longPressedPage: MutableIntState,
) {
    items(pageCount.readPageCount, key = { it }) { index: Int ->
        PdfScrollItem(vm, rc, onHideSystemUI, onShowSystemUI, pageCount, showTopBar, showPlayer, showSettings, longPressedPage, index)
    }
}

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
    // Read from State during composition, so the caption updates when the document's page count
    // changes.
    val total = pageCount.readPageCount
    // A tap toggles the reader chrome together with the system bars.
    val onTap: () -> Unit = remember(onHideSystemUI, onShowSystemUI) {
        {
            // Unlike the tap in PdfReaderScreen, showing the top bar here leaves the player as it
            // was, while hiding it also hides the player and settings. remember is keyed only on
            // the two callbacks, so the State holders captured first stay in use for this item.
            val show = !showTopBar.value
            showTopBar.value = show
            if (show) {
                onShowSystemUI()
            } else {
                showPlayer.value = false
                showSettings.value = false
                onHideSystemUI()
            }
        }
    }
    // Remembered without keys, so the first longPressedPage holder passed to this item is the one
    // written.
    val onLongPress: (Int) -> Unit = remember { { page: Int -> longPressedPage.writeLongPressedPage(page) } }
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
    // Here the track is the full constraint height and maxOff is how far the thumb's top can move:
    // with 1000 px and a 92 px thumb the top ranges over 0..908 px.
    val trackPx = constraints.maxHeight.toFloat()
    val thumbPx = with(density) { thumbHeight.toPx() }
    val maxOff = (trackPx - thumbPx).coerceAtLeast(1f)
    // rememberUpdatedState lets the long-lived drag handler read the latest page and count without
    // restarting pointerInput each time the page changes.
    val curPage by rememberUpdatedState(currentPage.readCurrentPage)
    val total by rememberUpdatedState(pageCount.readPageCount)
    // The thumb's top offset in pixels during a drag, built up from drag deltas rather than taken
    // from the absolute touch position.
    var accOff by remember { mutableFloatStateOf(0f) }

    // While dragging the thumb follows the finger, otherwise it mirrors the current page.
    val shownOff = if (fsDragging.readFsDragging) {
        accOff
    } else if (pageCount.readPageCount > 1) {
        // Page-to-offset map when idle: page 5 of 11 with maxOff 908 gives 454 px; a one-page
        // document pins the thumb to the top.
        currentPage.readCurrentPage.toFloat() / (pageCount.readPageCount - 1) * maxOff
    } else {
        0f
    }

    if (fsDragging.readFsDragging) {
        // The bubble is shifted 44 dp left of the right edge and centred on the thumb vertically:
        // with shownOff 454, a 92 px thumb and a 68 px bubble, its top lands at 46 + 454 - 34 =
        // 466 px.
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
            // Dragged page shown one-based over the total, for example 6 / 11 when fsDragPage is
            // 5.
            Text(
                text = "${fsDragPage.readFsDragPage + 1} / ${pageCount.readPageCount}",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1
            )
        }
    }

    // The thumb itself is the drag target here and widens from 34 to 40 dp while held. The gesture
    // block restarts when the page count or the travel length change.
    Surface(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .offset { IntOffset(0, shownOff.roundToInt()) }
            .width(if (fsDragging.readFsDragging) 40.dp else 34.dp)
            .height(thumbHeight)
            .pointerInput(pageCount.readPageCount, maxOff) {
                // Drag start seeds accOff from the page the thumb was showing, so the thumb does
                // not jump to the finger. Each delta then moves it within 0..maxOff and picks the
                // nearest page: accOff 500 of 908 with 11 pages gives round(5.51) = 6.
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
                            // Guarded by total > 1 so a single page never divides by zero; in that
                            // case fsDragPage keeps the value set at drag start.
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

/** Top bar leaves upwards. */
internal fun slideToTop(fullHeight: Int): Int = -fullHeight

/**
 * Wraps the top bar row and its settings panel in an elevated surface in the theme's top bar
 * colour, passing the holders straight through.
 */
@Composable
internal fun AnimatedVisibilityScope.PdfTopBar(
    rc: ReaderColors,
    vm: PdfReaderViewModel,
    onShowSystemUI: () -> Unit,
    onBack: () -> Unit,
    title: State<String>,
    bookMeta: State<BookMeta?>,
    showBookmarks: MutableState<Boolean>,
    showTopBar: MutableState<Boolean>,
    showContents: MutableState<Boolean>,
    chapters: State<List<BookChapter>>,
    showSettings: MutableState<Boolean>,
    showBookInfo: MutableState<Boolean>,
    readingMode: MutableState<ReadingMode>
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = rc.topBar,
        shadowElevation = 4.dp
    ) {
        ReaderTopBarContent(
            vm, onShowSystemUI, onBack, rc, title, bookMeta, showBookmarks, showTopBar,
            showContents, chapters, showSettings, showBookInfo, readingMode
        )
    }
}

// Top bar of the reader: a back button, the title and author, and the action buttons,
// followed by the animated settings panel.
@Composable
private fun ReaderTopBarContent(
    vm: PdfReaderViewModel,
    onShowSystemUI: () -> Unit,
    onBack: () -> Unit,
    rc: ReaderColors,
    title: State<String>,
    bookMeta: State<BookMeta?>,
    showBookmarks: MutableState<Boolean>,
    showTopBar: MutableState<Boolean>,
    showContents: MutableState<Boolean>,
    chapters: State<List<BookChapter>>,
    showSettings: MutableState<Boolean>,
    showBookInfo: MutableState<Boolean>,
    readingMode: MutableState<ReadingMode>,
) {
    Column {
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Saves the reading position and shows the system UI before calling onBack, in that
            // order.
            IconButton(onClick = { vm.saveReadingPosition(); onShowSystemUI(); onBack() }) {
                Text("←", color = rc.text, fontSize = 22.sp)
            }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title.value, color = rc.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // The author line appears only when metadata exists and the author is not blank;
                // the title is cut to one line.
                bookMeta.value?.author?.takeIf { it.isNotBlank() }?.let { author ->
                    Text(author, color = rc.secondaryText, fontSize = 12.sp, maxLines = 1)
                }
            }
            // Opening bookmarks, contents or book info also sets showTopBar to true, so the bar
            // stays visible behind the sheet.
            IconButton(onClick = { showBookmarks.value = true; showTopBar.value = true }) {
                Text("🔖", fontSize = 20.sp, textAlign = TextAlign.Center)
            }
            // Disabled while the chapter list is empty.
            IconButton(onClick = { showContents.value = true; showTopBar.value = true }, enabled = chapters.value.isNotEmpty()) {
                Text("☰", color = rc.text, fontSize = 22.sp)
            }
            // Only the settings flag is set here; the panel appears under the row through
            // AnimatedVisibility, and a page tap in PdfReaderScreen closes it again.
            IconButton(onClick = { showSettings.value = true }) {
                Text("🎨", fontSize = 20.sp, textAlign = TextAlign.Center)
            }
            IconButton(onClick = { showBookInfo.value = true; showTopBar.value = true }) {
                Text("Aa", color = rc.text, fontSize = 16.sp)
            }
        }
        AnimatedVisibility(showSettings.value) {
            settingsSection(rc, readingMode, showSettings)
        }
    }
}

// Bottom narration player shown inside the reader's animated visibility scope.
@Composable
private fun AnimatedVisibilityScope.BottomPlayerContent(
    authRepository: AuthRepository,
    rc: ReaderColors,
    narrationStatus: () -> NarrationStatus,
    vm: PdfReaderViewModel,
    currentPage: () -> Int,
    pageCount: () -> Int,
    ttsProvider: () -> TtsProvider,
    currentVoiceId: () -> String,
    currentVoiceName: () -> String,
    playbackState: () -> PlaybackState,
    chapters: () -> List<BookChapter>,
    favoriteVoices: MutableState<List<VoiceProfile>>,
    isTracking: MutableState<Boolean>,
    readingLanguage: () -> ReadingLanguage,
    showVoicePicker: MutableState<Boolean>,
    showAuthRequiredDialog: MutableState<Boolean>,
    bgBookGenState: () -> BgBookGenState,
    showAllConfirm: MutableState<Boolean>
) {
    // The narrated page is read once per composition and used by the chapter lookup and both skip
    // buttons, so they act relative to the page being read, not the page on screen.
    val narratedPage = playbackState().currentIndex
    // Chapter title is the last chapter starting at or before the narrated page: with chapters at
    // pages 0, 5 and 12, page 7 gives the one at 5, and a page before the first chapter gives an
    // empty title. Play starts narration from the visible page when Idle and otherwise toggles.
    // Skip back stops at page 0 and skip forward at the last page.
    BottomPlayer(
        status = narrationStatus(),
        isPlaying = playbackState().isPlaying,
        isLoadingAudio = playbackState().isLoading,
        fromCache = playbackState().fromCache,
        currentIndex = narratedPage,
        totalParagraphs = pageCount(),
        chapterTitle = chapters().lastOrNull { it.paragraphIndex <= narratedPage }?.title ?: "",
        voiceName = currentVoiceName(),
        isFavorite = favoriteVoices.value.any { it.voiceId == currentVoiceId() },
        isTracking = isTracking.value,
        isAuthenticated = authRepository.isLoggedIn,
        ttsProvider = ttsProvider(),
        readingLanguage = readingLanguage(),
        rc = rc,
        onPlayPause = {
            if (narrationStatus() is NarrationStatus.Idle) vm.startNarration(currentPage())
            else vm.togglePlayPause()
        },
        onStop = { vm.stopNarration() },
        onSkipBack = { vm.narratePage((narratedPage - 1).coerceAtLeast(0)) },
        onSkipForward = { vm.narratePage((narratedPage + 1).coerceAtMost(pageCount() - 1)) },
        onVoicePicker = {
            if (ttsProvider() != TtsProvider.LOCAL_DEVICE && !authRepository.isLoggedIn)
                showAuthRequiredDialog.value = true
            else showVoicePicker.value = true
        },
        onToggleTracking = { isTracking.value = !isTracking.value },
        onToggleFavorite = {
            if (currentVoiceId().isNotEmpty()) {
                // Toggles the current voice in the favourites list, ignoring an empty voice id. +=
                // and -= assign a new list to the holder, which recomposes everything reading it,
                // including the voice picker in PdfReaderScreen.
                val existing = favoriteVoices.value.find { it.voiceId == currentVoiceId() }
                if (existing != null) favoriteVoices.value -= existing
                else favoriteVoices.value += VoiceProfile(currentVoiceId(), currentVoiceName())
            }
        },
        onSetNormProvider = { vm.setNormProvider(it) },
        onSetTtsProvider = { vm.setTtsProvider(it) },
        onSetReadingLanguage = { vm.setReadingLanguage(it) },
        onCloudProviderBlocked = { showAuthRequiredDialog.value = true },
        onActivity = {},
        bgBookGenState = bgBookGenState(),
        onBgGen = {
            if (authRepository.isLoggedIn) showAllConfirm.value = true
            else showAuthRequiredDialog.value = true
        }
    )
}

/**
 * -1 is the value that means no page, which hides the page sheet in PdfReaderScreen.
 */
fun clearLongPressedPage(longPressedPage: MutableIntState) {
    longPressedPage.intValue = -1
}

@Composable
internal fun ColumnScope.PageSheetContent(
    page: Int, rc: ReaderColors, bmPrefs: SharedPreferences,
    vm: PdfReaderViewModel, authRepository: AuthRepository,
    bookmarks: SnapshotStateList<Bookmark>,
    longPressedPage: MutableIntState,
    showPlayer: MutableState<Boolean>,
    showAuthRequiredDialog: MutableState<Boolean>
) {
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header shows the page one-based, as "Page N"; the three actions below read "Add
        // bookmark", "Read from here" and "Regenerate".
        Text("Страница ${page + 1}", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = rc.secondaryText, fontSize = 13.sp)
        // Each action calls one helper below with this sheet's page, and every helper closes the
        // sheet by writing -1 to longPressedPage.
        LongPressAction(icon = Icons.Filled.BookmarkAdd, label = "Добавить закладку", rc = rc) { addBookmarkAction(bookmarks, page, bmPrefs, longPressedPage) }
        LongPressAction(icon = Icons.Filled.PlayCircleOutline, label = "Читать отсюда", rc = rc) { readAloudAction(vm, page, longPressedPage, showPlayer) }
        LongPressAction(icon = Icons.Filled.Refresh, label = "Регенерация", rc = rc) { regenerateAction(authRepository, vm, page, showAuthRequiredDialog, longPressedPage) }
    }
}

/**
 * Adds at most one bookmark per page, with a one-based preview meaning "p. N"; a duplicate is
 * ignored but the sheet still closes. Only an actual addition is saved.
 */
private fun addBookmarkAction(bookmarks: SnapshotStateList<Bookmark>, page: Int, bmPrefs: SharedPreferences, longPressedPage: MutableIntState) {
    if (bookmarks.none { it.paragraphIndex == page }) { bookmarks.add(Bookmark(page, "Стр. ${page + 1}")); saveBookmarks(bookmarks, bmPrefs) }
    longPressedPage.intValue = -1
}

/**
 * Order: close the sheet, show the player bar, then start narration at this page. The narration
 * effect in PdfReaderScreen may then turn tracking on when the status leaves Idle.
 */
private fun readAloudAction(vm: PdfReaderViewModel, page: Int, longPressedPage: MutableIntState, showPlayer: MutableState<Boolean>) {
    longPressedPage.intValue = -1; showPlayer.value = true; vm.startNarration(page)
}

/**
 * Regeneration requires login; otherwise the auth dialog opens instead. The sheet closes in both
 * cases.
 */
private fun regenerateAction(authRepository: AuthRepository, vm: PdfReaderViewModel, page: Int, showAuthRequiredDialog: MutableState<Boolean>, longPressedPage: MutableIntState) {
    if (authRepository.isLoggedIn) vm.regeneratePage(page) else showAuthRequiredDialog.value = true
    longPressedPage.intValue = -1
}

// ─── "Generate all" confirmation dialog ──────────────────────────────────────────

private fun dismissAllConfirm(showAllConfirm: MutableState<Boolean>) { showAllConfirm.value = false }

@Composable private fun GenerateAllButton(vm: PdfReaderViewModel, showAllConfirm: MutableState<Boolean>, rc: ReaderColors) {
    TextButton(onClick = { generateAllAction(vm, showAllConfirm) }) { Text("Озвучить", color = rc.primary) }
}

private fun generateAllAction(vm: PdfReaderViewModel, showAllConfirm: MutableState<Boolean>) {
    showAllConfirm.value = false; vm.startBackgroundBookGeneration()
}

@Composable private fun CancelAllButton(showAllConfirm: MutableState<Boolean>) {
    TextButton(onClick = { cancelAllAction(showAllConfirm) }) { Text("Отмена") }
}

private fun cancelAllAction(showAllConfirm: MutableState<Boolean>) { showAllConfirm.value = false }

@Composable private fun AllPagesInfoText(pageCount: State<Int>) {
    Text("Все ${pageCount.value} стр. будут обработаны в фоне: извлечение текста, распознавание страниц-картинок (OCR) и синтез речи. Это может занять время и списать средства с баланса.")
}

// ─── Tap gesture modifier ─────────────────────────────────────────────────────

/**
 * Единый pointerInput для страниц PDF: обрабатывает одиночное касание и долгое нажатие.
 */
private fun Modifier.pdfTapGestures(
    pageIndex: Int,
    onTap: () -> Unit,
    onLongPress: (Int) -> Unit
): Modifier = this.pointerInput(pageIndex) {
    // The block restarts only when pageIndex changes, so the onTap and onLongPress captured at
    // that time are the ones called. detectTapGestures does not fire onTap for a press already
    // reported as a long press.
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
        // Width in whole pixels, at least 1, so a zero-width layout never asks for a zero-width
        // render. The bitmap starts null and the producer restarts when the page or the width
        // changes, showing the spinner until a bitmap arrives.
        val viewWidthPx = with(density) { maxWidth.toPx().toInt().coerceAtLeast(1) }
        val bitmap by produceState<Bitmap?>(null, index, viewWidthPx) {
            renderPageBitmap(vm, index, viewWidthPx)
        }
        if (bitmap != null) Box(Modifier.fillMaxSize().clip(RoundedCornerShape(2.dp)).background(Color.White),
            contentAlignment = Alignment.Center) {
            // bitmap is re-read with !! because a delegated property cannot be smart-cast after
            // the null check.
            Image(bitmap = bitmap!!.asImageBitmap(), contentDescription = "Страница ${index + 1}",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        else CircularProgressIndicator(color = Color(0xFF7B5B3A))
    }
}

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
        // The fixed aspect ratio derives each row's height from its width before any bitmap
        // exists, so rows keep their size while pages load and list positions stay stable.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.7072136f)
                .clip(RoundedCornerShape(2.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // Same width rule as PdfPageView; a new width or page restarts the producer, which
            // sets value when vm.renderPage returns.
            val widthPx = with(density) { maxWidth.toPx() }.toInt().coerceAtLeast(1)
            val bmp by produceState<android.graphics.Bitmap?>(null, index, widthPx) {
                value = vm.renderPage(index, widthPx)
            }
            // Copied to a local so the null check below smart-casts it.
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
        // Caption with the one-based page over the total, for example 3 / 20 for index 2.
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
    // The whole padded row is the click target; the icon has a null content description and the
    // label carries the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = rc.primary)
        Spacer(Modifier.width(16.dp))
        Text(text = label, color = rc.text, fontSize = 15.sp)
    }
}

/** Карточка «Озвучивание книги: N / M — Стоп» с полосой прогресса.
 *  Кнопка «Стоп» вызывает onCancel. */
@Composable
private fun BgGenCard(done: Int, total: Int, rc: ReaderColors, onCancel: () -> Unit) {
    // The row reads "Book narration: done / total" next to a Stop button; PdfReaderScreen shows
    // this card only while generation is Running.
    Surface(modifier = Modifier.fillMaxWidth(), color = rc.surface, shadowElevation = 4.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Озвучивание книги: $done / $total",
                    color = rc.text,
                    fontSize = 13.sp
                )
                TextButton(onClick = onCancel) { Text("Стоп", color = rc.primary) }
            }
            // Fraction completed, 0 when total is 0: 3 of 12 gives 0.25. Recomputed only when
            // total or done changes.
            val progress = remember(total, done) { if (total > 0) done.toFloat() / total else 0f }
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = rc.primary,
                trackColor = rc.divider
            )
        }
    }
}
