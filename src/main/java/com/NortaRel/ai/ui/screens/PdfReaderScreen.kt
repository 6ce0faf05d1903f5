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
    val colors = readerColors(ReaderTheme.SEPIA)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val isLoading       by vm.isLoading.collectAsState()
    val error           by vm.error.collectAsState()
    val pageCount       by vm.pageCount.collectAsState()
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
        // Files are keyed by the hash of bookPath, so two paths with the same hash share one file.
        context.getSharedPreferences("reading_progress_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    }
    var readingMode by remember {
        mutableStateOf(
            runCatching {
                // A missing value falls back to PAGE. An unknown stored name makes valueOf throw,
                // which runCatching turns into PAGE as well.
                ReadingMode.valueOf(readingPrefs.getString("pdf_mode", null) ?: "PAGE")
            }.getOrDefault(ReadingMode.PAGE)
        )
    }
    // This also runs on first composition, writing the loaded or default mode back at once.
    LaunchedEffect(readingMode) { readingPrefs.edit().putString("pdf_mode", readingMode.name).apply() }

    // Bookmarks, stored per book as a JSON array of {idx, preview}
    val bmPrefs = remember {
        context.getSharedPreferences("bookmarks_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    }
    val bookmarks = remember {
        mutableStateListOf<Bookmark>().apply {
            runCatching {
                // Unreadable JSON or an item missing a field stops loading. Bookmarks added before
                // the failure stay in the list.
                val array = JSONArray(bmPrefs.getString("list", "[]") ?: "[]")
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(Bookmark(item.getInt("idx"), item.getString("preview")))
                }
            }
        }
    }

    fun saveBookmarks() {
        val array = JSONArray()
        // For PDFs, "idx" holds the zero-based page index.
        bookmarks.forEach { array.put(JSONObject().put("idx", it.pageOrMs).put("preview", it.preview)) }
        bmPrefs.edit().putString("list", array.toString()).apply()
    }

    // State
    var showTopBar      by remember { mutableStateOf(false) }
    var showPlayer      by remember { mutableStateOf(false) }
    var showSettings    by remember { mutableStateOf(false) }
    var showBookmarks   by remember { mutableStateOf(false) }
    var showContents    by remember { mutableStateOf(false) }
    var showBookInfo    by remember { mutableStateOf(false) }
    var showVoicePicker by remember { mutableStateOf(false) }
    var showLangPicker  by remember { mutableStateOf(false) }
    var showAllConfirm  by remember { mutableStateOf(false) }
    var showAuthRequiredDialog by remember { mutableStateOf(false) }
    var isTracking      by remember { mutableStateOf(false) }
    var longPressedPage   by remember { mutableIntStateOf(-1) }
    var favoriteVoices    by remember { mutableStateOf<List<VoiceProfile>>(emptyList()) }
    var navTarget         by remember { mutableIntStateOf(-1) }

    var fsDragging by remember { mutableStateOf(false) }
    var fsDragPage by remember { mutableIntStateOf(0) }

    // Opens the player bar and starts tracking when narration starts from Idle/Error;
    // stops tracking once narration is Idle or Error again.
    var prevStatus by remember { mutableStateOf<NarrationStatus>(NarrationStatus.Idle) }
    LaunchedEffect(narrationStatus) {
        // AuthRequired is neither stopped nor active, so it only raises the dialog and leaves
        // tracking as it is.
        if (narrationStatus is NarrationStatus.AuthRequired) {
            showAuthRequiredDialog = true
        }
        // Only a transition from Idle or Error into Playing or PreparingFirst counts as a start,
        // so resuming from a pause does not reopen a player bar the user has hidden. prevStatus is
        // updated last so the next run compares against this one.
        val wasStopped = prevStatus is NarrationStatus.Idle || prevStatus is NarrationStatus.Error
        val nowActive = narrationStatus is NarrationStatus.Playing || narrationStatus is NarrationStatus.PreparingFirst
        val gone      = narrationStatus is NarrationStatus.Idle || narrationStatus is NarrationStatus.Error
        if (wasStopped && nowActive) {
            showPlayer = true
            isTracking = true
        }
        if (gone) isTracking = false
        prevStatus = narrationStatus
    }

    // The initial page is clamped, since currentPage may briefly exceed the page count.
    val pagerState = rememberPagerState(
        initialPage = currentPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0)),
        pageCount = { pageCount }
    )
    // Only the lower bound is clamped here. The restore effect below scrolls to a clamped page
    // once pageCount is known.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = currentPage.coerceAtLeast(0))

    // Reports the visible page back to the ViewModel and the caller.
    LaunchedEffect(readingMode, pageCount) {
        // With no pages there is nothing to report, and this also keeps the progress division
        // below off a zero page count.
        if (pageCount <= 0) return@LaunchedEffect
        when (readingMode) {
            // Only the active mode's state is observed. Changing mode or page count cancels this
            // collection and starts a new one.
            ReadingMode.PAGE -> snapshotFlow { pagerState.currentPage }
                .distinctUntilChanged()
                .collect { page ->
                    vm.saveCurrentPage(page)
                    // Pages are zero-based, so page 4 of 10 reports (4 + 1) / 10 = 0.5.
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
        // -1 means no pending request. Any value outside the page range is ignored.
        if (navTarget !in 0 until pageCount) return@LaunchedEffect
        when (readingMode) {
            ReadingMode.PAGE -> pagerState.scrollToPage(navTarget)
            else -> listState.scrollToItem(navTarget)
        }
        // Resetting to -1 lets the same page be requested again. The reset restarts this effect,
        // which then returns at the range check.
        navTarget = -1
    }

    // Restores the saved position once, after the pages have loaded.
    var positionRestored by remember { mutableStateOf(false) }
    LaunchedEffect(pageCount) {
        // positionRestored keeps later pageCount changes from jumping back to the saved page.
        if (pageCount <= 0 || positionRestored) return@LaunchedEffect
        val target = currentPage.coerceIn(0, pageCount - 1)
        when (readingMode) {
            ReadingMode.PAGE -> pagerState.scrollToPage(target)
            else -> listState.scrollToItem(target)
        }
        positionRestored = true
    }

    // Keeps the current page when the reading mode changes.
    LaunchedEffect(readingMode) {
        // Skipped until the initial restore has run. On first composition this effect and the
        // restore effect both start, and only the restore effect should scroll.
        if (positionRestored && pageCount > 0 && currentPage in 0 until pageCount) {
            when (readingMode) {
                ReadingMode.PAGE -> pagerState.scrollToPage(currentPage)
                else             -> listState.scrollToItem(currentPage)
            }
        }
    }

    // Follows the narrated page while tracking is on.
    LaunchedEffect(playbackState.currentIndex, isTracking) {
        val page = playbackState.currentIndex
        // The playback index is used directly as a page index. Negative or out-of-range values do
        // not scroll.
        if (isTracking && page >= 0 && page < pageCount) {
            when (readingMode) {
                ReadingMode.PAGE -> pagerState.animateScrollToPage(page)
                else             -> listState.animateScrollToItem(page)
            }
        }
    }

    // While the scrubber is dragged, the pager or list follows the dragged page.
    LaunchedEffect(fsDragPage, fsDragging) {
        // Each page change during a drag jumps without animation, so the content keeps up with the
        // finger.
        if (fsDragging && fsDragPage in 0 until pageCount) {
            when (readingMode) {
                ReadingMode.PAGE -> pagerState.scrollToPage(fsDragPage)
                else             -> listState.scrollToItem(fsDragPage)
            }
        }
    }

    val rc = colors

    Box(modifier = Modifier.fillMaxSize().background(rc.background), contentAlignment = Alignment.TopStart) {

        when {
            // The order matters: loading, then error, then an empty document, and only then the
            // pages.
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center), color = rc.primary
            )
            // error is a delegated state, so it cannot be smart-cast to non-null, and the fallback
            // only satisfies the type.
            error != null -> Text(
                text     = error ?: "Ошибка",
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color    = rc.text
            )
            pageCount <= 0 -> Text(
                text     = "В документе нет страниц",
                modifier = Modifier.align(Alignment.Center),
                color    = rc.text
            )
            readingMode == ReadingMode.PAGE -> {
                // A tap toggles the top bar and the player bar together and always closes
                // settings.
                HorizontalPager(
                    state            = pagerState,
                    modifier         = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars),
                    pageSpacing      = 8.dp,
                ) { page ->
                    PdfPageView(
                        vm2         = vm,
                        page        = page,
                        onTap       = {
                            showTopBar = !showTopBar
                            showPlayer = showTopBar
                            showSettings = false
                            if (showTopBar) onShowSystemUI() else onHideSystemUI()
                        },
                        onLongPress = { longPressedPage = page },
                    )
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars),
                    state    = listState,
                    contentPadding = PaddingValues(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // One item per page keeps the list item index equal to the page index, which
                    // every scroll effect above relies on.
                    items(pageCount) { page ->
                        PdfPageCardContinuous(
                            vm2         = vm,
                            page        = page,
                            rc          = rc,
                            onTap       = {
                                showTopBar = !showTopBar
                                showPlayer = showTopBar
                                showSettings = false
                                if (showTopBar) onShowSystemUI() else onHideSystemUI()
                            },
                            onLongPress = { longPressedPage = page },
                        )
                    }
                }
            }
        }

        // Page scrubber on the right edge; dragging it moves the pager or list.
        if (!isLoading && error == null && pageCount > 1) {
            val density = LocalDensity.current
            val thumbHeight = 46.dp
            BoxWithConstraints(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .width(40.dp)
            ) {
                val thumbPx = with(density) { thumbHeight.toPx() }
                // The track is the height the thumb can travel. It is at least 1 px so pageAt
                // never divides by zero on a very short box.
                val trackPx = (with(density) { maxHeight.toPx() } - thumbPx).coerceAtLeast(1f)
                // While dragging, the thumb follows the dragged page rather than waiting for
                // currentPage to come back from the ViewModel.
                val shownPage = if (fsDragging) fsDragPage else currentPage
                // The pageCount > 1 check above keeps pageCount - 1 from being zero here. With 11
                // pages, trackPx 500 and page 5, the offset is 5 / 10 * 500 = 250 px.
                val thumbOffset = shownPage.coerceIn(0, pageCount - 1).toFloat() / (pageCount - 1) * trackPx

                // Maps a touch y to a page, subtracting half the thumb so the finger sits on the
                // thumb's centre. With thumbPx 100, trackPx 500 and 11 pages, y = 300 gives (300 -
                // 50) / 500 * 10 = 5.
                fun pageAt(y: Float): Int =
                    ((y - thumbPx / 2).coerceIn(0f, trackPx) / trackPx * (pageCount - 1)).roundToInt()

                // pointerInput is keyed on pageCount and trackPx so the gesture detector restarts
                // and pageAt uses current values after a resize or a page count change.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(pageCount, trackPx) {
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
            // Chapter position is not tracked for PDFs, so the index is -1 and chapter stepping
            // does nothing.
            ReaderTopBar(
                title              = title,
                bookMeta           = bookMeta,
                currentChapterIndex = -1,
                totalChapters      = chapters.size,
                colors             = rc,
                readingMode        = readingMode,
                onBack             = { onShowSystemUI(); onBack() },
                onBookInfo         = { showBookInfo = true },
                onBookmarksClick   = { showBookmarks = true },
                onSettingsClick    = { showTopBar = false; showSettings = true },
                onPreviousChapter  = { },
                onNextChapter      = { },
                onChaptersClick    = { showContents = true },
            )
        }

        // Background generation card and player bar, anchored to the bottom
        Column(
            modifier          = Modifier.align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (bgBookGenState is BgBookGenState.Running) {
                // The explicit cast is needed because the delegated state cannot be smart-cast.
                val running = bgBookGenState as BgBookGenState.Running
                BgGenCard(running.done, running.total, rc) { vm.cancelBgGen() }
            }
            AnimatedVisibility(
                visible  = showPlayer,
                enter    = fadeIn() + slideInVertically { it },
                exit     = fadeOut() + slideOutVertically { it },
            ) {
                PlayerBar(
                    colors           = rc,
                    narrationStatus  = narrationStatus,
                    isPlaying        = playbackState.isPlaying,
                    isPaused         = playbackState.isPaused,
                    currentChunk     = playbackState.currentIndex + 1,
                    totalChunks      = playbackState.totalChunks,
                    currentVoiceId   = currentVoiceId,
                    currentVoiceName = currentVoiceName,
                    currentSpeed     = playbackState.settings.speed,
                    isTracking       = isTracking,
                    isSynthesizing   = playbackState.isSynthesizing,
                    readingLanguage  = readingLanguage,
                    ttsProvider      = ttsProvider,
                    isAuthenticated  = authRepository.getCurrentUser() != null,
                    isBgGenRunning   = bgBookGenState is BgBookGenState.Running,
                    onPlayPause      = {
                        when {
                            // Sign-in is checked before pause or resume. With nothing playing or
                            // paused, narration starts from the current page, clamped into range.
                            authRepository.getCurrentUser() == null -> showAuthRequiredDialog = true
                            playbackState.isPlaying -> vm.pause()
                            playbackState.isPaused -> vm.resume()
                            else -> vm.prepareSections(currentPage.coerceIn(0, (pageCount - 1).coerceAtLeast(0)))
                        }
                    },
                    onStop           = { vm.stop() },
                    onPlayAll        = { showAllConfirm = true },
                    onVoicePicker    = { favoriteVoices = vm.getFavoriteVoices(); showVoicePicker = true },
                    onSpeedChange    = { vm.setSpeed(it) },
                    onToggleTracking = { isTracking = !isTracking },
                )
            }
        }
    }

    // Context menu for a long-pressed page
    if (longPressedPage >= 0) {
        // The page is captured before callbacks reset longPressedPage to -1. onReadAloud clears it
        // first and still needs the page.
        val menuPage = longPressedPage
        ModalBottomSheet(
            onDismissRequest = { longPressedPage = -1 },
            containerColor   = rc.surface,
        ) {
            // The bookmark preview shows the page one-based.
            PdfPageContextMenu(
                pageIndex      = menuPage,
                colors         = rc,
                isBookmarked   = bookmarks.any { it.pageOrMs == menuPage },
                onBookmark     = {
                    bookmarks.add(Bookmark(menuPage, "PDF стр. ${menuPage + 1}"))
                    saveBookmarks()
                    longPressedPage = -1
                },
                onReadAloud    = {
                    longPressedPage = -1
                    if (authRepository.getCurrentUser() == null) {
                        showAuthRequiredDialog = true
                    } else {
                        // The player bar is opened directly so it appears even if narration status
                        // has not changed yet.
                        vm.prepareSections(menuPage)
                        showPlayer = true
                    }
                },
                onDismiss      = { longPressedPage = -1 },
            )
        }
    }

    if (showAllConfirm) {
        // Narrating the whole document starts only after this confirmation.
        AlertDialog(
            onDismissRequest = { showAllConfirm = false },
            confirmButton    = {
                TextButton(onClick = { showAllConfirm = false; vm.prepareAll() }) {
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

    if (showBookmarks) {
        // Choosing a bookmark navigates through navTarget, so the jump follows the current reading
        // mode.
        BookmarksSheet(
            bookmarks,
            rc,
            { navTarget = it.pageOrMs; showBookmarks = false },
            { bookmarks.remove(it); saveBookmarks() },
            {
                // Clearing writes an empty array rather than removing the key.
                bookmarks.clear()
                saveBookmarks()
            },
            { showBookmarks = false },
        )
    }

    if (showContents) {
        ContentsSheet(
            chapters,
            rc,
            { navTarget = it.pageOrMs; showContents = false },
            { showContents = false },
        )
    }

    if (showBookInfo) {
        // Nothing is shown while bookMeta is null.
        bookMeta?.let { meta ->
            BookInfoSheet(meta) { showBookInfo = false }
        }
    }

    if (showVoicePicker) {
        VoicePickerSheet(
            currentVoiceId,
            favoriteVoices.map { it.voiceId }.toSet(),
            favoriteVoices,
            ttsProvider,
            readingLanguage.code,
            { voice -> vm.setVoice(voice.voiceId, ttsProvider); showVoicePicker = false },
            { voice ->
                favoriteVoices = if (favoriteVoices.any { it.voiceId == voice.voiceId }) {
                    // Toggling changes only this screen's list. It is reloaded from the ViewModel
                    // each time the picker opens.
                    favoriteVoices.filterNot { it.voiceId == voice.voiceId }
                } else {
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
