package com.NortaRel.ai.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.NortaRel.ai.data.model.DefaultVoices
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.theme.readerColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ReaderContent(
    bookPath: String,
    onBack: () -> Unit,
    onProgressUpdate: (Float) -> Unit = {},
    vm: ReaderViewModel,
    readerTheme: ReaderTheme,
    onThemeChange: (ReaderTheme) -> Unit,
    /** Called to show system UI (status bar + nav bar). */
    onShowSystemUI: () -> Unit = {},
    /** Called to hide system UI (immersive mode). */
    onHideSystemUI: () -> Unit = {},
    authRepository: AuthRepository
) {
    val s = LocalStrings.current
    val rc = readerColors(readerTheme)
    val context = LocalContext.current

    // Window of the hosting activity, used for the brightness override
    val localWindow = (context as? Activity)?.window

    val bookTitle by vm.bookTitle.collectAsState()
    val bookMeta by vm.bookMeta.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val fontSize by vm.fontSize.collectAsState()
    val chapters by vm.chapters.collectAsState()
    val narrationStatus by vm.narrationStatus.collectAsState()
    val playbackState by vm.playbackState.collectAsState()
    val currentParaIndex by vm.currentParagraphIndex.collectAsState()
    val normProvider by vm.normProvider.collectAsState()
    val ttsProvider by vm.ttsProvider.collectAsState()
    val readingLanguage by vm.readingLanguage.collectAsState()
    val bgBookGenState by vm.bgBookGenState.collectAsState()
    val displayParagraphs by vm.displayParagraphs.collectAsState()
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    var showTopBar by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showPlayer by remember { mutableStateOf(false) }
    var showBookInfo by remember { mutableStateOf(false) }
    var showContents by remember { mutableStateOf(false) }
    var showVoicePicker by remember { mutableStateOf(false) }
    var showBookmarks by remember { mutableStateOf(false) }
    var showBgGenDialog by remember { mutableStateOf(false) }

    // ── Per-book reading progress (scroll position + mode) ──
    val readingPrefs = remember {
        // The file is keyed by the path's hashCode, so two paths with equal hashes share one
        // progress file.
        context.getSharedPreferences("reading_progress_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    }

    // Detect first open by presence of ANY saved progress value (covers paragraph-0 saves)
    val isFirstOpen = remember {
        // -1 is the sentinel for "nothing saved", because paragraph 0 is a real saved position.
        // Reading with a default of 0 here would make a book saved at its start look like a first
        // open.
        readingPrefs.getInt("lastPara", -1) == -1
    }

    // On first open → PAGE mode + paragraph 0. On subsequent opens → restore saved mode & position.
    val savedPara = remember { readingPrefs.getInt("lastPara", 0).coerceAtLeast(0) }
    // An unknown or renamed enum name yields null instead of throwing, so the mode falls back to
    // the first-open rule.
    val savedMode = remember {
        readingPrefs.getString("mode", null)?.let { runCatching { ReadingMode.valueOf(it) }.getOrNull() }
    }
    var readerFont by remember { mutableStateOf(ReaderFont.SERIF) }
    var readingMode by remember {
        // A saved mode always wins. Without one, a first open starts in PAGE. A book that has
        // progress but no stored mode starts in SCROLL.
        mutableStateOf(savedMode ?: if (isFirstOpen) ReadingMode.PAGE else ReadingMode.SCROLL)
    }

    // Screen brightness applied to the window
    var brightness by remember { mutableFloatStateOf(0.5f) }

    // ── Page metrics for height-based pagination ──
    // 56dp top strip + 20dp bottom strip on top of the system insets.
    val density = LocalDensity.current
    val statusBarPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Screen size and paddings in px — remembered once, never change during the composition lifecycle
    val frozenScreenHeight: Int
    val frozenScreenWidth: Int
    val frozenTopPad: Float
    val frozenFooterPad: Float
    val frozenSidePad: Float
    run {
        val configuration = LocalConfiguration.current
        val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }.toInt()
        val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }.toInt()
        val topPaddingPx = with(density) { (statusBarPadding + 56.dp).toPx() }
        val bottomPaddingPx = with(density) { (navBarPadding + 20.dp).toPx() }
        val sidePaddingPx = with(density) { 20.dp.toPx() }
        // These remember calls have no keys, so they keep the first computed sizes and paddings.
        // Later changes to configuration or insets are ignored, and pagination stays tied to the
        // first layout.
        frozenScreenHeight = remember { screenHeightPx }
        frozenScreenWidth = remember { screenWidthPx }
        frozenTopPad = remember { topPaddingPx }
        frozenFooterPad = remember { bottomPaddingPx }
        frozenSidePad = remember { sidePaddingPx }
    }

    var syncParaIndex by remember { mutableStateOf(if (isFirstOpen) 0 else savedPara) }
    var currentPageFirstPara by remember { mutableIntStateOf(0) }

    // Persist the reading mode whenever it changes
    LaunchedEffect(readingMode) {
        // Also runs on first composition, so a first open stores PAGE immediately.
        readingPrefs.edit().putString("mode", readingMode.name).apply()
    }

    // Apply brightness to window — only when value actually changes
    LaunchedEffect(brightness) {
        // Runs on first composition too, so the 0.5 default overrides the window brightness as
        // soon as the screen opens. The window only takes the change when the attributes are
        // assigned back.
        localWindow?.let { win ->
            val lp = win.attributes
            lp.screenBrightness = brightness
            win.attributes = lp
        }
    }

    // ── Bookmarks (persisted as JSON: [{idx,preview},…]) ──
    val bmPrefs = remember {
        // Same hashCode keying as the progress file, so bookmarks follow the same per-path rule.
        context.getSharedPreferences("bookmarks_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    }

    // Loaded once from the persisted JSON; loading stops at the first unreadable entry.
    val bookmarks = remember {
        // A state list, so removals and clears recompose the bookmarks sheet. Entries read before
        // the first unreadable one are kept.
        mutableStateListOf<Bookmark>().also { list ->
            val raw = bmPrefs.getString("list", "[]") ?: "[]"
            try {
                val arr = org.json.JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(Bookmark(
                        paragraphIndex = obj.getInt("idx"),
                        previewText = obj.getString("preview")
                    ))
                }
            } catch (_: Exception) { /* corrupted → keep what was read */ }
        }
    }

    // ── Per-user voice selection ──
    val voicePrefs = remember { context.getSharedPreferences("voice_prefs", Context.MODE_PRIVATE) }
    val ttsPrefs = remember { context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE) }
    val savedTtsProvider = remember {
        TtsProvider.fromStoredName(
            ttsPrefs.getString("tts_provider", TtsProvider.LOCAL_DEVICE.name),
            authRepository.isLoggedIn
        )
    }
    // Reconciles the stored voice with the provider. A non-SpeechKit ID under SPEECH_KIT, or a
    // SpeechKit ID under ELEVEN_LABS, falls back to that provider's default. Any other provider
    // keeps the stored ID unchanged.
    val savedVoiceId = remember {
        val stored = voicePrefs.getString("selected_voice_id", null)
        if (stored == null) {
            // Default depends on provider
            if (savedTtsProvider == TtsProvider.SPEECH_KIT) "ermil" else "ZthjuvLPty3kTMaNKVKb"
        } else if (savedTtsProvider == TtsProvider.SPEECH_KIT &&
            stored !in DefaultVoices.SPEECHKIT_VOICES.map { it.voiceId }
        ) {
            // Stored voice ID isn't a SpeechKit voice → reset to default
            "ermil"
        } else if (savedTtsProvider == TtsProvider.ELEVEN_LABS &&
            stored in DefaultVoices.SPEECHKIT_VOICES.map { it.voiceId }
        ) {
            // Stored SpeechKit voice ID doesn't match ElevenLabs provider → reset to default
            "ZthjuvLPty3kTMaNKVKb"
        } else {
            stored
        }
    }
    // The name is read on its own and is not checked against the reconciled ID above.
    val savedVoiceName = remember {
        voicePrefs.getString("selected_voice_name", null)
            ?: if (savedTtsProvider == TtsProvider.SPEECH_KIT) "Ermil" else "Peter"
    }
    var currentVoiceId by remember { mutableStateOf(savedVoiceId) }
    var currentVoiceName by remember { mutableStateOf(savedVoiceName) }
    var elevenLabsDefaultVoiceName by remember { mutableStateOf("Peter") }
    var favoriteVoices by remember { mutableStateOf(listOf(DefaultVoices.DEFAULT_PROFILE)) }

    // ── Long-press context menu state ──
    var longPressedParaIndex by remember { mutableIntStateOf(-1) }
    var longPressedReadFromIndex by remember { mutableIntStateOf(-1) }
    var longPressedOffsetY by remember { mutableFloatStateOf(0f) }

    // ── Pending narration page ──
    var pendingNarrationPage by remember { mutableIntStateOf(-1) }

    // ── Bookmark toast — show for 1.5s on bookmark creation ──
    var showBookmarkToast by remember { mutableStateOf(false) }
    LaunchedEffect(showBookmarkToast) {
        // Turning the flag off restarts this effect, which then does nothing.
        if (showBookmarkToast) { delay(1_500); showBookmarkToast = false }
    }

    // ── AuthRequired → show login dialog ──
    var showAuthRequiredDialog by remember { mutableStateOf(false) }
    LaunchedEffect(narrationStatus) {
        if (narrationStatus is NarrationStatus.AuthRequired) {
            showAuthRequiredDialog = true
        }
    }

    var showInsufficientBalanceToast by remember { mutableStateOf(false) }
    LaunchedEffect(narrationStatus) {
        if (narrationStatus is NarrationStatus.InsufficientBalance) {
            // Narration is stopped first, so playback does not continue behind the toast.
            vm.stopNarration()
            showInsufficientBalanceToast = true
            delay(4_000)
            showInsufficientBalanceToast = false
        }
    }

    // ── Background generation done toast ──
    var showBgGenDoneToast by remember { mutableStateOf(false) }
    var bgGenErrorMsg by remember { mutableStateOf("") }
    LaunchedEffect(bgBookGenState) {
        when (bgBookGenState) {
            is BgBookGenState.Done -> {
                showBgGenDoneToast = true
                // Resetting lets a later Done or Error of equal value trigger this toast again.
                vm.resetBgBookGenState()
                delay(3_000)
                showBgGenDoneToast = false
            }
            is BgBookGenState.Error -> {
                // The message is copied before the reset, because the reset replaces the state
                // this cast reads.
                bgGenErrorMsg = (bgBookGenState as BgBookGenState.Error).message
                showBgGenDoneToast = true
                vm.resetBgBookGenState()
                delay(3_500)
                showBgGenDoneToast = false
                bgGenErrorMsg = ""
            }
            else -> {}
        }
    }

    // Whether the list follows the narrated paragraph
    var isTracking by remember { mutableStateOf(false) }

    // Restore user's saved voice on open
    LaunchedEffect(Unit) {
        // Applied once on open, before any voice is chosen in the picker.
        vm.changeVoice(savedVoiceId)
        if (savedTtsProvider == TtsProvider.ELEVEN_LABS) {
            withContext(Dispatchers.IO) {
                // Resolve the display name of the saved ElevenLabs voice
                if (authRepository.isLoggedIn) {
                    // At this point favoriteVoices still holds only the default profile. The name
                    // then falls back to the stored name, then to the ElevenLabs default.
                    val profile = favoriteVoices.firstOrNull { it.voiceId == savedVoiceId }
                    currentVoiceName = profile?.name
                        ?: voicePrefs.getString("selected_voice_name", null)
                        ?: elevenLabsDefaultVoiceName
                }
            }
        }
    }

    // ── Keep-highlighted paragraph in view during playback ──
    LaunchedEffect(currentParaIndex) {
        if (narrationStatus is NarrationStatus.Playing && isTracking) {
            // Scroll to one item above the narrated paragraph
            val target = (currentParaIndex - 1).coerceAtLeast(0)
            listState.animateScrollToItem(target)
        }
    }

    // Tap zone dispatch — toggles the UI layers
    var autoHideJob by remember { mutableStateOf<Job?>(null) }
    // Tap coordinates are ignored, so any tap toggles the top bar.
    val tapZone = { _: Float, _: Float ->
        showTopBar = !showTopBar
        if (!showTopBar) {
            showPlayer = false
            onHideSystemUI()
            autoHideJob?.cancel()
            showSettings = false
        } else {
            onShowSystemUI()
            // Reset auto-hide timer whenever top bar is shown
            autoHideJob?.cancel()
            // Hides the bar, settings and system UI after 5 s unless another tap cancels it first.
            // The player panel is not hidden by the timer.
            autoHideJob = coroutineScope.launch {
                delay(5_000L)
                showTopBar = false
                showSettings = false
                onHideSystemUI()
            }
        }
    }

    // Auto-show player ONLY when narration transitions idle → active (first play)
    // Track previous state to detect the transition — never re-show if user manually hid
    var prevNarrationStatus by remember { mutableStateOf<NarrationStatus>(NarrationStatus.Idle) }
    // Error counts as idle on both sides, so starting playback again after an error re-shows the
    // player. Statuses that are neither active nor idle leave showPlayer and isTracking untouched.
    // prev is updated last so the next change compares against this one.
    LaunchedEffect(narrationStatus) {
        val prev = prevNarrationStatus
        val curr = narrationStatus
        val wasIdle = prev is NarrationStatus.Idle || prev is NarrationStatus.Error
        val isActive = curr is NarrationStatus.Playing || curr is NarrationStatus.PreparingFirst
        val isIdleNow = curr is NarrationStatus.Idle || curr is NarrationStatus.Error

        if (wasIdle && isActive) {
            showPlayer = true
            isTracking = true
        }
        if (isIdleNow) {
            isTracking = false
        }
        prevNarrationStatus = curr
    }

    // ── Page navigation requested by the view model ──
    val navigateToParagraph by vm.navigateToParagraph.collectAsState()
    var pendingPageIdx by remember { mutableIntStateOf(-1) }
    LaunchedEffect(navigateToParagraph) {
        if (navigateToParagraph >= 0) {
            pendingPageIdx = navigateToParagraph
            // Consuming clears the request so that the same paragraph can be requested again
            // later.
            vm.consumeNavigation()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(rc.background),
        contentAlignment = Alignment.TopStart
    ) {

        when {
            isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = rc.primary
                )
            }

            readingMode == ReadingMode.SCROLL -> {
                // Restore scroll position once
                LaunchedEffect(Unit) {
                    if (syncParaIndex > 0) {
                        listState.scrollToItem(syncParaIndex)
                    }
                }

                // Save the first visible paragraph and report progress
                LaunchedEffect(listState) {
                    snapshotFlow { listState.firstVisibleItemIndex }.collect { idx ->
                        readingPrefs.edit().putInt("lastPara", idx).apply()
                        if (displayParagraphs.isNotEmpty()) {
                            onProgressUpdate(idx.toFloat() / displayParagraphs.size)
                        }
                    }
                }

                // Stop following narration as soon as the user drags the list
                LaunchedEffect(listState) {
                    listState.interactionSource.interactions.collect { interaction ->
                        if (interaction is DragInteraction.Start) {
                            isTracking = false
                        }
                    }
                }

                // Jump back to the narrated paragraph when tracking is turned on
                LaunchedEffect(isTracking) {
                    // Any status other than Idle or Error counts as narrating, including paused or
                    // loading states.
                    val isNarrating = narrationStatus !is NarrationStatus.Idle &&
                        narrationStatus !is NarrationStatus.Error
                    if (isTracking && isNarrating) {
                        listState.animateScrollToItem((currentParaIndex - 1).coerceAtLeast(0))
                    }
                }

                // ── Normal scroll flow ──
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp),
                    state = listState,
                    contentPadding = PaddingValues(top = 32.dp, bottom = 48.dp),
                    userScrollEnabled = !isTracking
                ) {
                    // Items are keyed by position, not by text, so identical paragraphs never
                    // collide.
                    itemsIndexed(displayParagraphs, key = { idx, _ -> idx }) { idx, para ->
                        Paragraph(
                            text = para,
                            fontSize = fontSize,
                            fontFamily = readerFont.family,
                            textColor = rc.text,
                            secondaryTextColor = rc.secondaryText,
                            primaryColor = rc.primary,
                            highlightColor = rc.highlight,
                            imageAlignment = ImageAlignment.CENTER,
                            isImagePortrait = false,
                            backgroundColor = rc.background,
                            isNarrating = idx == currentParaIndex,
                            authorHeadColor = rc.authorHeadColor,
                            authorBodyColor = rc.authorBodyColor,
                            showBookmark = false,
                            isBookmarked = false,
                            onBookmarkToggle = null,
                            paragraphIndex = idx,
                        )
                    }
                }
            }

            else -> {
                // ── Height-based pagination for all non-SCROLL modes ──
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // First paragraph index of every page, laid out against the frozen screen metrics
                    val pageFirstParas = remember(displayParagraphs, fontSize) {
                        // Pages are recomputed only when the paragraphs or the font size change.
                        // The frozen screen metrics keep page breaks stable across recompositions,
                        // and they must match the Column padding below so each page's text fits
                        // its computed height.
                        ReaderViewModel.computePageFirstParas(
                            displayParagraphs, frozenScreenHeight, frozenScreenWidth,
                            frozenTopPad, frozenFooterPad, fontSize,
                            sidePaddingPx = frozenSidePad.toInt()
                        )
                    }

                    // Initialize currentPageFirstPara from currentIndex on FIRST load only
                    var pageInitialized by remember { mutableStateOf(false) }
                    LaunchedEffect(currentParaIndex, displayParagraphs, pageFirstParas) {
                        if (!pageInitialized) {
                            pageInitialized = true
                            // Picks the last page start at or before the narrated paragraph. With
                            // starts [0, 4, 9] and paragraph 6 this gives 4. An empty list gives
                            // 0. The pageInitialized flag makes this run once per entry into paged
                            // mode.
                            currentPageFirstPara = pageFirstParas.findLast { it <= currentParaIndex } ?: 0
                        }
                    }

                    // Apply a page requested for narration
                    LaunchedEffect(currentPageFirstPara) {
                        if (pendingNarrationPage >= 0) {
                            val cb = pendingNarrationPage
                            pendingNarrationPage = -1
                            currentPageFirstPara = cb
                        }
                    }

                    // Page navigation from external screens
                    LaunchedEffect(pendingPageIdx, pageFirstParas) {
                        if (pendingPageIdx >= 0) {
                            // Same lookup as the initial page: starts [0, 4, 9] with target 10
                            // give 9. If no start is at or before the target, the first start is
                            // used, or 0 when there are no pages.
                            val targetPage = pageFirstParas.findLast { it <= pendingPageIdx }
                                ?: pageFirstParas.getOrElse(0) { 0 }
                            // Reset before assigning so each request is applied once. Requests
                            // that arrive in SCROLL mode stay pending until a paged mode is
                            // composed.
                            pendingPageIdx = -1
                            currentPageFirstPara = targetPage
                        }
                    }

                    // Save the page position and report progress
                    LaunchedEffect(currentPageFirstPara) {
                        // Also runs on entering paged mode, so the position is saved and synced
                        // before any page turn.
                        syncParaIndex = currentPageFirstPara
                        readingPrefs.edit().putInt("lastPara", currentPageFirstPara).apply()
                        if (displayParagraphs.isNotEmpty()) {
                            onProgressUpdate(currentPageFirstPara.toFloat() / displayParagraphs.size)
                        }
                    }

                    // The page runs up to the next page start, exclusive. The last page runs to
                    // the end of the list. With starts [0, 4, 9] and current 4, paragraphs 4 to 8
                    // are shown.
                    val pageEnd = pageFirstParas.firstOrNull { it > currentPageFirstPara } ?: displayParagraphs.size
                    val pageDensity = LocalDensity.current
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) {
                                detectTapGestures { offset -> tapZone(offset.x, offset.y) }
                            }
                            .padding(
                                start = with(pageDensity) { frozenSidePad.toDp() },
                                top = with(pageDensity) { frozenTopPad.toDp() },
                                end = with(pageDensity) { frozenSidePad.toDp() },
                                bottom = with(pageDensity) { frozenFooterPad.toDp() }
                            )
                    ) {
                        for (idx in currentPageFirstPara until pageEnd) {
                            Text(
                                text = displayParagraphs[idx],
                                fontSize = fontSize.sp,
                                fontFamily = readerFont.family,
                                color = rc.text
                            )
                        }
                    }
                }
            }
        }

        // ── Overlay layer at zIndex(10f) — always renders on top ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(10f)
        ) {
            // Tapping outside the paragraph menu closes it
            if (longPressedParaIndex >= 0) {
                // Full-screen and without ripple, so any tap outside the menu closes it instead of
                // reaching the content below.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { longPressedParaIndex = -1 }
                )
            }

            // Top bar — slide in from top with animation
            AnimatedVisibility(
                visible = showTopBar,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn() + slideInVertically { -it },
                exit = fadeOut() + slideOutVertically { -it }
            ) {
                Column {
                    BookTopBar(
                        bookTitle = bookTitle,
                        authorName = bookMeta?.author ?: "",
                        colors = rc,
                        onInfoClick = { showBookInfo = true },
                        onContentsClick = { showContents = true },
                        onBookmarksClick = { showBookmarks = true },
                        onSettingsClick = { showSettings = !showSettings },
                        onBackClick = onBack
                    )
                    // Settings live inside the top bar, so they disappear whenever the bar hides.
                    if (showSettings) {
                        ReaderSettingsPanel(
                            strings = s,
                            fontSize = fontSize,
                            onFontSizeChange = { vm.setFontSize(it) },
                            readerFont = readerFont,
                            onFontChange = { readerFont = it },
                            brightness = brightness,
                            onBrightnessChange = { brightness = it },
                            readerTheme = readerTheme,
                            onThemeChange = onThemeChange,
                            readingMode = readingMode,
                            onReadingModeChange = { newMode ->
                                // Carry the reading position over to the new mode
                                syncParaIndex = if (readingMode == ReadingMode.SCROLL) {
                                    // The position is read from the mode being left, before the
                                    // switch. The SCROLL branch restores from syncParaIndex when
                                    // it is composed again.
                                    listState.firstVisibleItemIndex
                                } else {
                                    currentPageFirstPara
                                }
                                readingMode = newMode
                            },
                            colors = rc
                        )
                    }
                }
            }

            // Player panel
            AnimatedVisibility(
                visible = showPlayer,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn() + slideInVertically { it },
                exit = fadeOut() + slideOutVertically { it }
            ) {
                BottomPlayerPanel(
                    state = playbackState,
                    narrationStatus = narrationStatus,
                    paragraphText = displayParagraphs.getOrElse(currentParaIndex) { "" },
                    sentenceText = playbackState.currentSentence,
                    ttsProvider = ttsProvider,
                    readingLanguage = readingLanguage,
                    voiceName = currentVoiceName,
                    onTogglePlayPause = { if (narrationStatus is NarrationStatus.Playing || narrationStatus is NarrationStatus.Loading || narrationStatus is NarrationStatus.PreparingFirst) vm.pauseNarration() else vm.resumeNarration() },
                    onRewind = { vm.rewindParagraph() },
                    onForward = { vm.forwardParagraph() },
                    onTtsProviderChange = {},
                    onReadingLanguageChange = { vm.setReadingLanguage(it) },
                    onVoiceClick = { showVoicePicker = true },
                    onBgGenClick = { showBgGenDialog = true },
                    colors = rc
                )
            }

            // Bookmark toast
            AnimatedVisibility(
                visible = showBookmarkToast,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 56.dp),
                enter = fadeIn() + slideInVertically { -it },
                exit = fadeOut() + slideOutVertically { -it }
            ) {
                Text(
                    text = s.bookmarkAdded,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Serif,
                    color = rc.text
                )
            }

            // ── Insufficient balance toast ──
            AnimatedVisibility(
                visible = showInsufficientBalanceToast,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 16.dp, end = 16.dp, bottom = 100.dp),
                enter = fadeIn() + slideInVertically { it },
                exit = fadeOut() + slideOutVertically { it }
            ) {
                Text(text = "Insufficient balance")
            }

            // ── Background generation done toast ──
            AnimatedVisibility(
                visible = showBgGenDoneToast,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 16.dp, end = 16.dp, top = 56.dp),
                enter = fadeIn() + slideInVertically { -it },
                exit = fadeOut() + slideOutVertically { -it }
            ) {
                // An empty error message means success. A non-empty one replaces the success text.
                Text(text = bgGenErrorMsg.ifEmpty { "Generation complete" })
            }

            // Paragraph indicator — SCROLL mode only, while the player is hidden
            if (!showPlayer && readingMode == ReadingMode.SCROLL) {
                Text(
                    text = "${currentParaIndex + 1} из ${displayParagraphs.size}",
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Serif,
                    color = rc.secondaryText.copy(alpha = 0.5f),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp)
                )
            }
        }
    }

    // ── Background generation settings ──
    var bgGenVoiceId by remember { mutableStateOf(currentVoiceId) }
    var bgGenVoiceName by remember { mutableStateOf(currentVoiceName) }
    var bgGenProvider by remember {
        // LOCAL_DEVICE is never the starting provider here; ElevenLabs is used instead. Later
        // provider changes are ignored.
        mutableStateOf(if (ttsProvider == TtsProvider.LOCAL_DEVICE) TtsProvider.ELEVEN_LABS else ttsProvider)
    }
    var showBgVoicePicker by remember { mutableStateOf(false) }

    // ── BACKGROUND GENERATION DIALOG ──
    if (showBgGenDialog) {
        BackgroundGenerationDialog(
            provider = bgGenProvider,
            language = readingLanguage,
            voiceId = bgGenVoiceId,
            voiceName = bgGenVoiceName,
            colors = rc,
            vm = vm,
            onProviderChange = { provider ->
                bgGenProvider = provider
                // Switch to the provider's default voice
                if (provider == TtsProvider.SPEECH_KIT) {
                    bgGenVoiceId = "ermil"
                    bgGenVoiceName = "Ermil"
                } else {
                    // Any provider other than SPEECH_KIT gets the ElevenLabs default voice.
                    bgGenVoiceId = "ZthjuvLPty3kTMaNKVKb"
                    bgGenVoiceName = elevenLabsDefaultVoiceName
                }
            },
            onNormalizationChange = { normalization -> vm.setNormalizationProvider(normalization) },
            onLanguageChange = { lang -> vm.setReadingLanguage(lang) },
            onVoiceClick = { showBgVoicePicker = true },
            onDismiss = { showBgGenDialog = false }
        )
    }

    // ── Sign-in required dialog ──
    if (showAuthRequiredDialog) {
        AlertDialog(
            onDismissRequest = { showAuthRequiredDialog = false },
            confirmButton = {
                TextButton(onClick = { showAuthRequiredDialog = false }) {
                    Text("OK")
                }
            },
            title = { Text("Sign in required") },
            text = { Text("Sign in to continue narration.") }
        )
    }

    // Voice picker for background generation
    if (showBgVoicePicker) {
        // Selecting here only changes the background-generation voice. Nothing is persisted and
        // the narration voice is untouched.
        VoicePickerSheet(
            currentVoiceId = bgGenVoiceId,
            favoriteIds = favoriteVoices.map { it.voiceId }.toSet(),
            favorites = favoriteVoices,
            ttsProvider = bgGenProvider,
            lang = readingLanguage.code,
            onVoiceSelected = { profile ->
                bgGenVoiceId = profile.voiceId
                bgGenVoiceName = profile.name
                showBgVoicePicker = false
            },
            onFavoriteToggle = { profile ->
                val exists = favoriteVoices.any { it.voiceId == profile.voiceId }
                if (exists) {
                    // At least one favourite voice must remain
                    if (favoriteVoices.size > 1) {
                        // Removing the last favourite is ignored. Favourites are held only in this
                        // screen's state and are never written to preferences.
                        favoriteVoices = favoriteVoices.filter { it.voiceId != profile.voiceId }
                    }
                } else {
                    favoriteVoices = favoriteVoices + profile
                }
            },
            onDismiss = { showBgVoicePicker = false },
            authRepository = authRepository
        )
    }

    // Voice picker sheet
    if (showVoicePicker) {
        // Selection persists the voice but leaves the sheet open. Only onDismiss closes it.
        VoicePickerSheet(
            currentVoiceId = currentVoiceId,
            favoriteIds = favoriteVoices.map { it.voiceId }.toSet(),
            favorites = favoriteVoices,
            ttsProvider = ttsProvider,
            lang = readingLanguage.code,
            onVoiceSelected = { profile ->
                vm.changeVoice(profile.voiceId)
                currentVoiceId = profile.voiceId
                currentVoiceName = profile.name
                // Also save to voice_prefs for narration panel
                voicePrefs.edit()
                    .putString("selected_voice_id", profile.voiceId)
                    .putString("selected_voice_name", profile.name)
                    .apply()
            },
            onFavoriteToggle = { profile ->
                val exists = favoriteVoices.any { it.voiceId == profile.voiceId }
                if (exists) {
                    // ── Remove from favorites — at least one must remain ──
                    if (favoriteVoices.size > 1) {
                        favoriteVoices = favoriteVoices.filter { it.voiceId != profile.voiceId }
                    }
                } else {
                    // ── Add to favorites — player untouched ──
                    favoriteVoices = favoriteVoices + profile
                }
            },
            onDismiss = { showVoicePicker = false },
            authRepository = authRepository
        )
    }

    // ── Book Info bottom sheet ──
    if (showBookInfo && bookMeta != null) {
        // bookMeta is checked for null in the condition above.
        BookInfoSheet(
            meta = bookMeta!!,
            onDismiss = { showBookInfo = false }
        )
    }

    // ── Contents bottom sheet ──
    if (showContents) {
        ContentsSheet(
            chapters = chapters,
            colors = rc,
            onChapterClick = { chapter ->
                showContents = false
                // Switch to SCROLL mode and jump to chapter start
                if (readingMode != ReadingMode.SCROLL) {
                    // Chapter and bookmark jumps always land in SCROLL mode, because they scroll
                    // the shared list state.
                    readingMode = ReadingMode.SCROLL
                }
                // Find the chapter's first paragraph among the displayed paragraphs
                val chapterText = chapter.paragraphs.firstOrNull { it.isNotBlank() } ?: ""
                val filteredIdx = vm.displayParagraphs.value.indexOfFirst { it == chapterText }.coerceAtLeast(0)
                coroutineScope.launch {
                    listState.animateScrollToItem(filteredIdx)
                }
            },
            onDismiss = { showContents = false }
        )
    }

    // ── Bookmarks bottom sheet ──
    if (showBookmarks) {
        BookmarksSheet(
            bookmarks.toList(),
            rc,
            onJump = { bookmark ->
                showBookmarks = false
                // Switch to SCROLL mode and jump to bookmark paragraph
                if (readingMode != ReadingMode.SCROLL) {
                    readingMode = ReadingMode.SCROLL
                }
                coroutineScope.launch {
                    // The stored paragraph index is used as is against the current list.
                    listState.animateScrollToItem(bookmark.paragraphIndex)
                }
            },
            onDelete = { bookmark ->
                bookmarks.remove(bookmark)
                // Persist updated list to SharedPreferences
                val arr = org.json.JSONArray()
                bookmarks.forEach { bm ->
                    arr.put(org.json.JSONObject().apply {
                        // Keys must match the loader above: idx for the paragraph index and
                        // preview for the text.
                        put("idx", bm.paragraphIndex)
                        put("preview", bm.previewText)
                    })
                }
                bmPrefs.edit().putString("list", arr.toString()).apply()
            },
            onClearAll = {
                bookmarks.clear()
                bmPrefs.edit().putString("list", "[]").apply()
            },
            onDismiss = { showBookmarks = false }
        )
    }
}
