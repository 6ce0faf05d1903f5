/*
 * Draws a book reader with Jetpack Compose: ReaderScreen keeps the color theme and passes it to
 * ReaderContent. ReaderContent turns the view model's flows into state, restores per-book
 * progress, bookmarks and the voice choice from SharedPreferences, and shows either a scrolling
 * paragraph list or pages split by height. An overlay box stacked above the content holds the top
 * bar, settings panel, player and short toasts, and the dialogs and sheets for voices, background
 * generation, contents, bookmarks and book info are composed after it. Most helpers below take
 * MutableState holders and change them in place, so they share one set of state with ReaderContent
 * instead of returning values. Paragraph strings carry markers for titles, embedded images and the
 * cover and annotation pages, which the drawing code checks before treating a paragraph as plain
 * text. Narration itself runs in the view model; this screen starts, pauses, seeks and stops it
 * and reacts to each NarrationStatus change.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.PlaybackState
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.theme.NortaRelTheme
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import com.NortaRel.ai.ui.viewmodel.ReaderViewModelFactory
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.NortaRel.ai.data.model.DefaultVoices
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.readerColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.edit
import com.NortaRel.ai.data.model.VoiceProfile
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.ui.theme.ReaderColors
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.BrightnessHigh
import androidx.compose.material.icons.filled.BrightnessLow
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.StayCurrentLandscape
import androidx.compose.material.icons.filled.StayCurrentPortrait
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.graphics.vector.ImageVector
import com.NortaRel.ai.ui.theme.BookColors
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.filled.LocationDisabled
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Sync
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.NortaRel.ai.data.model.ReadingLanguages
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.ModalBottomSheet

// Reader screen composable: holds the reader theme state and wires it into the reader content.
@Composable
fun ReaderScreen(
    bookPath: String,
    onBack: () -> Unit,
    onProgressUpdate: (Float) -> Unit = {},
    onShowSystemUI: () -> Unit = {},
    onHideSystemUI: () -> Unit = {},
    authRepository: AuthRepository = AuthRepository(LocalContext.current),
    vm: ReaderViewModel = viewModel(
        factory = ReaderViewModelFactory(LocalContext.current, bookPath, authRepository)
    )
) {
    // Held above NortaRelTheme so that a pick in the settings panel recomposes the app theme and
    // the reader colors together. Plain remember keeps it only for this composition, so it starts
    // as SEPIA whenever the screen is composed anew and it is never written to preferences.
    var theme by remember { mutableStateOf(ReaderTheme.SEPIA) }

    // NortaRelTheme and ReaderContent receive the same theme value, which keeps the wrapper's
    // colors and the palette computed inside ReaderContent in step.
    NortaRelTheme(readerTheme = theme) {
        // onThemeChange writes the local state above, so this function is the only place the theme
        // is held; every theme button in the panel ends here.
        ReaderContent(
            bookPath = bookPath,
            onBack = onBack,
            onProgressUpdate = onProgressUpdate,
            vm = vm,
            readerTheme = theme,
            onThemeChange = { theme = it },
            onShowSystemUI = onShowSystemUI,
            onHideSystemUI = onHideSystemUI,
            authRepository = authRepository
        )
    }
}

/**
 * Builds the whole reading screen. On first composition it restores per-book progress, bookmarks
 * and the voice choice from SharedPreferences, then collects the view model flows and draws either
 * a LazyColumn of paragraphs or height-paginated pages. A second box at zIndex 10 stacks the bars,
 * the player and the toasts above the content, and the dialogs and sheets follow outside that box.
 * The helpers further down receive MutableState holders rather than values, so they change this
 * function's state in place.
 */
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
    // Localized strings from the composition local; used for the bookmark toast text and handed to
    // the settings panel for its labels.
    val s = LocalStrings.current
    // Palette for the current theme, recomputed on every recomposition, so a theme change reaches
    // every child that takes the palette without any extra state.
    val rc = readerColors(readerTheme)
    // Source of the host Activity for the window brightness, and owner of every SharedPreferences
    // file opened below; the per-book files are private to the app.
    val context = LocalContext.current

    // Window of the hosting activity, used for the brightness override
    val localWindow = (context as? Activity)?.window

    // Each view model StateFlow becomes Compose state here. An emission recomposes this function
    // and restarts every LaunchedEffect keyed on that value; for example each new narrationStatus
    // restarts the three effects keyed on it.
    val bookTitle by vm.bookTitle.collectAsState()
    val bookMeta by vm.bookMeta.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    // Kept as the State object as well as the delegated value, because ReaderSettingsPanel takes
    // State<Float> and reads the current size itself.
    val fontSizeState = vm.fontSize.collectAsState()
    val fontSize by fontSizeState
    val chapters by vm.chapters.collectAsState()
    val narrationStatus by vm.narrationStatus.collectAsState()
    val playbackState by vm.playbackState.collectAsState()
    // Index of the narrated paragraph in displayParagraphs; drives the highlight in both modes,
    // the tracking scroll, the player's paragraph text and the paragraph indicator.
    val currentParaIndex by vm.currentParagraphIndex.collectAsState()
    val normProvider by vm.normProvider.collectAsState()
    val ttsProvider by vm.ttsProvider.collectAsState()
    val readingLanguage by vm.readingLanguage.collectAsState()
    val bgBookGenState by vm.bgBookGenState.collectAsState()
    // Every index on this screen counts positions in this list: the saved lastPara, bookmarks,
    // long-press indices, page starts and the narrated index all refer to it.
    val displayParagraphs by vm.displayParagraphs.collectAsState()
    // Shared by the scroll list, the tracking effects, the contents and bookmarks jumps and the
    // mode switch in the settings panel. In PAGE mode no list uses it, so its index stays where
    // the list last left it.
    val listState = rememberLazyListState()
    // Scope of this composition; the auto-hide timer and the sheet-triggered scroll animations run
    // in it and are cancelled when ReaderContent leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Overlay and sheet flags all start false, so the screen opens with bars, player and sheets
    // hidden; tapZone and the top-bar buttons are what flip them.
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
        // One file per book, named by bookPath.hashCode(); it holds only the keys lastPara and
        // mode, so opening the same path string again finds the same progress.
        context.getSharedPreferences("reading_progress_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    }

    // Detect first open by presence of ANY saved progress value (covers paragraph-0 saves)
    val isFirstOpen = remember {
        // -1 can only come from a missing key, because every save below writes a first-visible
        // index or a page start, both of which are 0 or more.
        readingPrefs.getInt("lastPara", -1) == -1
    }

    // On first open → PAGE mode + paragraph 0. On subsequent opens → restore saved mode & position.
    val savedPara = remember { readingPrefs.getInt("lastPara", 0).coerceAtLeast(0) }
    val savedMode = remember {
        // valueOf throws on a name that is not a ReadingMode entry; runCatching maps that to null,
        // so an unknown stored string falls through to the default chosen below.
        readingPrefs.getString("mode", null)?.let { runCatching { ReadingMode.valueOf(it) }.getOrNull() }
    }
    // The font choice lives only in memory; the settings panel writes this holder directly and
    // both reading modes read readerFont.family from it.
    val readerFontState = remember { mutableStateOf(ReaderFont.SERIF) }
    var readerFont by readerFontState
    val readingModeState = remember {
        // Choice order: a readable saved mode first, then PAGE on a first open, then SCROLL for a
        // book that has saved progress but no mode key.
        mutableStateOf(savedMode ?: if (isFirstOpen) ReadingMode.PAGE else ReadingMode.SCROLL)
    }
    var readingMode by readingModeState

    // Screen brightness applied to the window
    val brightnessState = remember { mutableFloatStateOf(0.5f) }
    var brightness by brightnessState

    // ── Page metrics for height-based pagination ──
    // 56dp top strip + 20dp bottom strip on top of the system insets.
    val density = LocalDensity.current
    // Insets are read on every recomposition but only reach pagination through the first values
    // kept in the frozen fields below.
    val statusBarPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Screen size and paddings in px — remembered once, never change during the composition lifecycle
    val frozenScreenHeight: Int
    val frozenScreenWidth: Int
    val frozenTopPad: Float
    val frozenFooterPad: Float
    val frozenSidePad: Float
    // run only scopes the temporaries; each frozen val declared above is assigned exactly once
    // inside it, which Kotlin accepts as definite assignment.
    run {
        val configuration = LocalConfiguration.current
        // Dp sizes are converted to pixels and truncated; for example 800dp at density 2.75 gives
        // 2200 px, and a width of 392dp gives 1078 px.
        val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }.toInt()
        val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }.toInt()
        // Top reserve is the status-bar inset plus a 56dp strip; for example 24dp + 56dp = 80dp,
        // which is 220 px at density 2.75.
        val topPaddingPx = with(density) { (statusBarPadding + 56.dp).toPx() }
        // Bottom reserve is the navigation-bar inset plus 20dp; for example 48dp + 20dp = 68dp,
        // which is 187 px at density 2.75.
        val bottomPaddingPx = with(density) { (navBarPadding + 20.dp).toPx() }
        // The same 20dp as the scroll list's horizontal padding, applied on both sides of a page
        // and passed to the page calculation.
        val sidePaddingPx = with(density) { 20.dp.toPx() }
        // remember without keys stores the first result. Later recompositions recompute the locals
        // above, but these keep their first values, so pagination always uses the metrics from the
        // screen's first composition.
        frozenScreenHeight = remember { screenHeightPx }
        frozenScreenWidth = remember { screenWidthPx }
        frozenTopPad = remember { topPaddingPx }
        frozenFooterPad = remember { bottomPaddingPx }
        frozenSidePad = remember { sidePaddingPx }
    }

    // Paragraph to resume at when a mode's content is entered: the scroll branch reads it on
    // entry, page mode writes it on every page change, and the panel, contents and bookmarks
    // handlers set it before a mode switch.
    val syncParaIndexState = remember { mutableStateOf(if (isFirstOpen) 0 else savedPara) }
    var syncParaIndex by syncParaIndexState
    // The visible page is identified by its first paragraph index rather than by a page number; it
    // starts at 0 and is set from currentParaIndex on the first paginated layout.
    val currentPageFirstParaState = remember { mutableIntStateOf(0) }
    var currentPageFirstPara by currentPageFirstParaState

    // Persist the reading mode whenever it changes
    LaunchedEffect(readingMode) {
        // Also runs on the first composition, so the initial choice is saved at once and every
        // later open of the book takes the saved-mode path.
        readingPrefs.edit().putString("mode", readingMode.name).apply()
    }

    // Apply brightness to window — only when value actually changes
    LaunchedEffect(brightness) {
        // The attributes object is copied out, changed and assigned back, because assigning
        // win.attributes is what makes the window apply the new brightness; without an Activity
        // context nothing is applied.
        localWindow?.let { win ->
            val lp = win.attributes
            lp.screenBrightness = brightness
            win.attributes = lp
        }
    }

    // ── Bookmarks (persisted as JSON: [{idx,preview},…]) ──
    val bmPrefs = remember {
        // Bookmarks use a second per-book file; its only key, list, holds the whole bookmark array
        // as one JSON string.
        context.getSharedPreferences("bookmarks_${bookPath.hashCode()}", Context.MODE_PRIVATE)
    }

    // Loaded once from the persisted JSON; loading stops at the first unreadable entry.
    val bookmarks = remember {
        // A snapshot state list, so adds and removes from the long-press menu or the bookmarks
        // sheet recompose everything that reads it.
        mutableStateListOf<Bookmark>().also { list ->
            val raw = bmPrefs.getString("list", "[]") ?: "[]"
            try {
                val arr = org.json.JSONArray(raw)
                // Example: a stored array with one object whose idx is 3 and preview is "Once"
                // gives one Bookmark for paragraph 3; an object without idx throws from getInt and
                // the catch below takes over.
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(Bookmark(
                        paragraphIndex = obj.getInt("idx"),
                        preview = obj.getString("preview")
                    ))
                }
            } catch (_: Exception) { /* corrupted → keep what was read */ }
        }
    }

    // ── Per-user voice selection ──
    val voicePrefs = remember { context.getSharedPreferences("voice_prefs", Context.MODE_PRIVATE) }
    val ttsPrefs = remember { context.getSharedPreferences("tts_prefs", Context.MODE_PRIVATE) }
    val savedTtsProvider = remember {
        // fromStoredName gets the stored provider name, defaulting to LOCAL_DEVICE's name when
        // none is stored, together with the current login flag.
        TtsProvider.fromStoredName(
            ttsPrefs.getString("tts_provider", TtsProvider.LOCAL_DEVICE.name),
            authRepository.isLoggedIn
        )
    }
    val savedVoiceId = remember {
        // Checks run top to bottom: nothing stored gives the provider default; SPEECH_KIT with an
        // id outside its voice list gives "ermil"; ELEVEN_LABS with a SPEECH_KIT id gives the
        // ELEVEN_LABS default literal; otherwise the stored id stands. With nothing stored, any
        // provider other than SPEECH_KIT, LOCAL_DEVICE included, gets the ELEVEN_LABS literal, and
        // a stored id under LOCAL_DEVICE always passes through unchanged.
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
    val savedVoiceName = remember {
        // The stored name is used whenever present and is not checked against the id resolved
        // above; only when it is absent does the provider pick the default label.
        voicePrefs.getString("selected_voice_name", null)
            ?: if (savedTtsProvider == TtsProvider.SPEECH_KIT) "Ermil" else "Peter"
    }
    // The main picker, selectTtsProvider and the favorite toggles read or write this holder; its
    // first value also seeds bgGenVoiceId for the background-generation dialog.
    val currentVoiceIdState = remember { mutableStateOf(savedVoiceId) }
    var currentVoiceId by currentVoiceIdState
    // The holders are handed to readerContentLoadVoices and selectTtsProvider, which set them.
    val currentVoiceNameState = remember { mutableStateOf(savedVoiceName) }
    // Label shown whenever the ELEVEN_LABS default id is selected, both in the player and in the
    // background-generation dialog; starts as "Peter".
    val elevenLabsDefaultVoiceNameState = remember { mutableStateOf("Peter") }
    // Starts with the default profile only; the toggles in both pickers refuse to remove the last
    // entry, so along those paths the list never becomes empty.
    val favoriteVoicesState = remember { mutableStateOf(listOf(DefaultVoices.DEFAULT_PROFILE)) }
    var currentVoiceName by currentVoiceNameState
    var elevenLabsDefaultVoiceName by elevenLabsDefaultVoiceNameState
    var favoriteVoices by favoriteVoicesState

    // ── Long-press context menu state ──
    val longPressedParaIndexState = remember { mutableIntStateOf(-1) }
    var longPressedParaIndex by longPressedParaIndexState
    var longPressedReadFromIndex by remember { mutableIntStateOf(-1) }
    var longPressedOffsetY by remember { mutableFloatStateOf(0f) }

    // ── Pending narration page ──
    var pendingNarrationPage by remember { mutableIntStateOf(-1) }

    // ── Bookmark toast — show for 1.5s on bookmark creation ──
    val showBookmarkToastState = remember { mutableStateOf(false) }
    var showBookmarkToast by showBookmarkToastState
    // Keyed on the flag, so only a false-to-true change starts the 1.5 s timer; a second bookmark
    // added while the toast is still up does not extend it.
    LaunchedEffect(showBookmarkToast) {
        if (showBookmarkToast) { delay(1_500); showBookmarkToast = false }
    }

    // ── AuthRequired → show login dialog ──
    val showAuthRequiredDialogState = remember { mutableStateOf(false) }
    var showAuthRequiredDialog by showAuthRequiredDialogState
    // Only opens the dialog; the dialog's own button and outside taps close it. The same status
    // emitted again does not reopen it, since the key is unchanged.
    LaunchedEffect(narrationStatus) {
        if (narrationStatus is NarrationStatus.AuthRequired) {
            showAuthRequiredDialog = true
        }
    }

    var showInsufficientBalanceToast by remember { mutableStateOf(false) }
    // The body has no suspension point, so the toast flag is set even though stopNarration changes
    // the very status that keys this effect.
    LaunchedEffect(narrationStatus) {
        if (narrationStatus is NarrationStatus.InsufficientBalance) {
            vm.stopNarration()
            showInsufficientBalanceToast = true
        }
    }
    // The toast hides in an effect of its own: stopping narration changes the status above.
    LaunchedEffect(showInsufficientBalanceToast) {
        // 4 s timer, started only by a false-to-true change of the flag, so a second
        // insufficient-balance status while the toast shows does not extend it.
        if (showInsufficientBalanceToast) { delay(4_000); showInsufficientBalanceToast = false }
    }

    // ── Background generation done toast ──
    var showBgGenDoneToast by remember { mutableStateOf(false) }
    var bgGenErrorMsg by remember { mutableStateOf("") }
    // Done and Error raise the same toast; whether bgGenErrorMsg is empty afterwards decides which
    // text it shows and how long it stays.
    LaunchedEffect(bgBookGenState) {
        when (bgBookGenState) {
            is BgBookGenState.Done -> {
                showBgGenDoneToast = true
                vm.resetBgBookGenState()
            }
            is BgBookGenState.Error -> {
                // A delegated local cannot be smart-cast, so the subtype is cast explicitly to
                // read its message.
                bgGenErrorMsg = (bgBookGenState as BgBookGenState.Error).message
                showBgGenDoneToast = true
                vm.resetBgBookGenState()
            }
            else -> {}
        }
    }
    // The reset above restarts that effect, so the toast hides in an effect of its own.
    LaunchedEffect(showBgGenDoneToast) {
        if (showBgGenDoneToast) {
            // Error text stays 3.5 s and success 3 s; clearing the message afterwards keeps a
            // later success from showing the old error text.
            delay(if (bgGenErrorMsg.isEmpty()) 3_000 else 3_500)
            showBgGenDoneToast = false
            bgGenErrorMsg = ""
        }
    }

    // Whether the list follows the narrated paragraph
    var isTracking by remember { mutableStateOf(false) }

    // Restore user's saved voice on open
    LaunchedEffect(Unit) {
        // Runs once per entry into composition and hands the resolved saved id to the view model
        // before any name lookup happens.
        vm.changeVoice(savedVoiceId)
        if (savedTtsProvider == TtsProvider.ELEVEN_LABS) {
            // Name order: a favorite with the same id, then the name stored in voice_prefs, then
            // elevenLabsDefaultVoiceName; when signed out this block changes nothing and the name
            // from savedVoiceName stays.
            withContext(Dispatchers.IO) {
                // Resolve the display name of the saved ElevenLabs voice
                if (authRepository.isLoggedIn) {
                    val profile = favoriteVoices.firstOrNull { it.voiceId == savedVoiceId }
                    currentVoiceName = profile?.name
                        ?: voicePrefs.getString("selected_voice_name", null)
                        ?: elevenLabsDefaultVoiceName
                }
            }
        }
        // The user's voices from the server: the saved one shows under "My voices" again.
        if (authRepository.isLoggedIn) {
            // Runs after the name step above and only when signed in; it receives the saved id,
            // voice_prefs and the holders for the current name, the ELEVEN_LABS default name and
            // the favorites.
            readerContentLoadVoices(authRepository, savedVoiceId, voicePrefs, currentVoiceNameState,
                elevenLabsDefaultVoiceNameState, favoriteVoicesState)
        }
    }

    // ── Keep-highlighted paragraph in view during playback ──
    LaunchedEffect(currentParaIndex) {
        // Reads narrationStatus and isTracking as they are when the index changes; a change of
        // either of them alone does not restart this effect.
        if (narrationStatus is NarrationStatus.Playing && isTracking) {
            // Scroll to one item above the narrated paragraph
            val target = (currentParaIndex - 1).coerceAtLeast(0)
            listState.animateScrollToItem(target)
        }
    }

    // Tap zone dispatch — toggles the UI layers
    var autoHideJob by remember { mutableStateOf<Job?>(null) }
    // Both coordinates are ignored: every call flips the top bar, whatever position the tap came
    // from.
    val tapZone = { _: Float, _: Float ->
        showTopBar = !showTopBar
        if (!showTopBar) {
            // Hiding also drops the player, the settings panel and any pending timer, so the next
            // show starts a fresh 5 s countdown.
            showPlayer = false
            onHideSystemUI()
            autoHideJob?.cancel()
            showSettings = false
        } else {
            // The player panel comes up with the top bar; its Play button starts narration.
            showPlayer = true
            onShowSystemUI()
            // Reset auto-hide timer whenever top bar is shown
            autoHideJob?.cancel()
            // The timer hides the top bar and the settings panel only; the player stays up until
            // the next tap or another state change hides it.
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
    // Example: Idle to PreparingFirst shows the player and turns tracking on; Playing to Idle
    // turns tracking off and leaves the player as it was; Error counts as idle on both sides of
    // the comparison.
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
        // Stored last, so the next status is compared with this one rather than with an older
        // value.
        prevNarrationStatus = curr
    }

    // ── Page navigation requested by the view model ──
    val navigateToParagraph by vm.navigateToParagraph.collectAsState()
    var pendingPageIdx by remember { mutableIntStateOf(-1) }
    // A value of 0 or more is a one-shot request: it is copied to pendingPageIdx and consumed at
    // once, so the same paragraph can be requested again. Only the page branch reads
    // pendingPageIdx, so in SCROLL mode the request waits until paginated mode is composed.
    LaunchedEffect(navigateToParagraph) {
        if (navigateToParagraph >= 0) {
            pendingPageIdx = navigateToParagraph
            vm.consumeNavigation()
        }
    }

    // Content is drawn first and the overlay box second at zIndex 10, so bars and toasts cover
    // both scroll and page content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(rc.background),
        contentAlignment = Alignment.TopStart
    ) {

        // Loading wins over both modes: neither mode branch, nor any of its effects, is composed
        // until isLoading turns false.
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
                    // snapshotFlow emits each new first-visible index; each is saved as lastPara
                    // and reported as a fraction, for example index 50 of 200 paragraphs reports
                    // 0.25.
                    snapshotFlow { listState.firstVisibleItemIndex }.collect { idx ->
                        readingPrefs.edit().putInt("lastPara", idx).apply()
                        if (displayParagraphs.isNotEmpty()) {
                            onProgressUpdate(idx.toFloat() / displayParagraphs.size)
                        }
                    }
                }

                // Stop following narration as soon as the user drags the list
                LaunchedEffect(listState) {
                    // Only a drag start turns tracking off; the scrolls issued by the tracking
                    // effects do not emit DragInteraction.Start.
                    listState.interactionSource.interactions.collect { interaction ->
                        if (interaction is DragInteraction.Start) {
                            isTracking = false
                        }
                    }
                }

                // Jump back to the narrated paragraph when tracking is turned on
                LaunchedEffect(isTracking) {
                    // Idle and Error count as not narrating; every other status allows the jump
                    // back to the narrated paragraph.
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
                    // Items are keyed by position, so a change in the list shifts keys instead of
                    // following paragraph content; hasCachedAudio and cachedAudioSize are queried
                    // each time an item composes.
                    itemsIndexed(displayParagraphs, key = { idx, _ -> idx }) { idx, para ->
                        // A tap toggles the bars; a long press opens the paragraph menu (bookmark,
                        // read from here, regenerate), and the popup's actions close it again.
                        val isLongPressed = idx == longPressedParaIndex
                        // onLongPress toggles: pressing the paragraph whose menu is open closes
                        // it, pressing another moves the menu there. cachedKb is cachedAudioSize
                        // divided by 1024 with integer division, for example 2560 gives 2.
                        ParagraphItem(
                            paragraph = para,
                            index = idx,
                            isActive = idx == currentParaIndex,
                            isLongPressed = isLongPressed,
                            fontSize = fontSize,
                            fontFamily = readerFont.family,
                            rc = rc,
                            onTap = { tapZone(it.x, it.y) },
                            onLongPress = { longPressedParaIndex = if (isLongPressed) -1 else idx },
                            onBookmark = { addBookmarkIfAbsent(idx, para, bookmarks, bmPrefs, longPressedParaIndexState, showBookmarkToastState) },
                            onReadFrom = ReaderContentNarrate(vm, idx, longPressedParaIndexState),
                            hasCachedAudio = vm.hasCachedAudio(idx),
                            cachedKb = vm.cachedAudioSize(idx) / 1024,
                            onRegenerate = ReaderContentRegenerate(authRepository, vm, idx, showAuthRequiredDialogState),
                        )
                    }
                }
            }

            else -> {
                // ── Height-based pagination for all non-SCROLL modes ──
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // First paragraph index of every page, laid out against the frozen screen metrics
                    val pageFirstParas = remember(displayParagraphs, fontSize) {
                        ReaderViewModel.computePageFirstParas(
                            displayParagraphs, frozenScreenHeight, frozenScreenWidth,
                            frozenTopPad, frozenFooterPad, fontSize,
                            sidePaddingPx = frozenSidePad.toInt()
                        )
                    }

                    // Initialize currentPageFirstPara from currentIndex on FIRST load only
                    var pageInitialized by remember { mutableStateOf(false) }
                    // The keys let it run again as data arrives, but the flag lets only the first
                    // run assign; for example starts [0, 5, 12] and currentParaIndex 7 give page
                    // 5. The flag is remembered inside this branch, so coming back from SCROLL
                    // initialises the page again.
                    LaunchedEffect(currentParaIndex, displayParagraphs, pageFirstParas) {
                        if (!pageInitialized) {
                            pageInitialized = true
                            // No start at or below the index, as with an empty list, gives page 0.
                            currentPageFirstPara = pageFirstParas.findLast { it <= currentParaIndex } ?: 0
                        }
                    }

                    // Apply a page requested for narration
                    LaunchedEffect(currentPageFirstPara) {
                        // Writing currentPageFirstPara here restarts this effect, which then finds
                        // -1 and does nothing.
                        if (pendingNarrationPage >= 0) {
                            val pendingPage = pendingNarrationPage
                            pendingNarrationPage = -1
                            currentPageFirstPara = pendingPage
                        }
                    }

                    // Page navigation from external screens
                    LaunchedEffect(pendingPageIdx, pageFirstParas) {
                        // Example: a request for paragraph 9 with starts [0, 5, 12] shows page 5.
                        // pendingPageIdx is cleared before the page changes, so the restart caused
                        // by that write finds -1; with every start above the target, the first
                        // start or 0 is used.
                        if (pendingPageIdx >= 0) {
                            val targetPage = pageFirstParas.findLast { it <= pendingPageIdx }
                                ?: pageFirstParas.getOrElse(0) { 0 }
                            pendingPageIdx = -1
                            currentPageFirstPara = targetPage
                        }
                    }

                    // Save the page position and report progress
                    LaunchedEffect(currentPageFirstPara) {
                        // Keeps syncParaIndex equal to the page start, so switching to SCROLL
                        // opens at that paragraph; for example a page starting at 40 of 160
                        // paragraphs reports progress 0.25.
                        syncParaIndex = currentPageFirstPara
                        readingPrefs.edit().putInt("lastPara", currentPageFirstPara).apply()
                        if (displayParagraphs.isNotEmpty()) {
                            onProgressUpdate(currentPageFirstPara.toFloat() / displayParagraphs.size)
                        }
                    }

                    // Exclusive end of the page: the next start after the current one, or the list
                    // size on the last page; for example starts [0, 5, 12] and current 5 draw
                    // paragraphs 5 to 11.
                    val pageEnd = pageFirstParas.firstOrNull { it > currentPageFirstPara } ?: displayParagraphs.size
                    // Density read in this scope to turn the frozen pixel paddings back into dp
                    // for the padding modifier.
                    val pageDensity = LocalDensity.current
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(pageFirstParas) {
                                // currentPageFirstPara is read through its delegate at tap time,
                                // so the gesture block sees the current page even though it
                                // restarts only when pageFirstParas changes.
                                detectTapGestures { offset ->
                                    // The left and right thirds turn the page; the middle toggles the bars.
                                    when {
                                        // Example: on a 1080 px wide area, a tap at x 300 goes
                                        // back and one at x 800 goes forward, since the bounds are
                                        // 360 and 720. On the first or last page lastOrNull or
                                        // firstOrNull gives null and the page stays.
                                        offset.x < size.width / 3f ->
                                            pageFirstParas.lastOrNull { it < currentPageFirstPara }?.let { currentPageFirstPara = it }
                                        offset.x > size.width * 2f / 3f ->
                                            pageFirstParas.firstOrNull { it > currentPageFirstPara }?.let { currentPageFirstPara = it }
                                        else -> tapZone(offset.x, offset.y)
                                    }
                                }
                            }
                            .padding(
                                start = with(pageDensity) { frozenSidePad.toDp() },
                                top = with(pageDensity) { frozenTopPad.toDp() },
                                end = with(pageDensity) { frozenSidePad.toDp() },
                                bottom = with(pageDensity) { frozenFooterPad.toDp() }
                            )
                    ) {
                        // Each paragraph of the page is drawn in order through Paragraph; the
                        // narrated one is marked by isNarrating, and bookmark controls are turned
                        // off in this mode.
                        for (idx in currentPageFirstPara until pageEnd) {
                            // Titles and images are drawn as in scroll mode, not as marker text.
                            Paragraph(
                                text = displayParagraphs[idx],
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
                                authorHeadColor = rc.primary,
                                authorBodyColor = rc.secondaryText,
                                showBookmark = false,
                                isBookmarked = false,
                                onBookmarkToggle = null,
                                paragraphIndex = idx,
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
                // Composed before the bars inside the overlay, so the bars and the player stay
                // clickable above it while any other tap only closes the menu; indication null
                // keeps the catcher invisible.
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
                    // Info, contents and bookmarks open their sheets and leave the bar up;
                    // settings toggles the panel under it. A missing meta shows an empty author.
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
                    if (showSettings) {
                        // Receives holders rather than values, so the panel changes font, size,
                        // brightness, mode and position in place without callbacks.
                        ReaderSettingsPanel(
                            strings = s,
                            readerColors = rc,
                            viewModel = vm,
                            readerFont = readerFontState,
                            fontSize = fontSizeState,
                            brightness = brightnessState,
                            onThemeChange = onThemeChange,
                            readerTheme = readerTheme,
                            listState = listState,
                            // The panel carries the reading position over to the new mode itself.
                            readingMode = readingModeState,
                            currentPageFirstPara = currentPageFirstParaState,
                            syncParaIndex = syncParaIndexState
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
                // paragraphText falls back to an empty string when currentParaIndex is outside the
                // list, for example -1. For the play button, Playing and PreparingFirst pause,
                // while any other status, Idle included, calls resumeNarration.
                BottomPlayerPanel(
                    state = playbackState,
                    narrationStatus = narrationStatus,
                    paragraphText = displayParagraphs.getOrElse(currentParaIndex) { "" },
                    ttsProvider = ttsProvider,
                    readingLanguage = readingLanguage,
                    voiceName = currentVoiceName,
                    onTogglePlayPause = { if (narrationStatus is NarrationStatus.Playing || narrationStatus is NarrationStatus.PreparingFirst) vm.pauseNarration() else vm.resumeNarration() },
                    onRewind = { vm.rewindParagraph() },
                    onForward = { vm.forwardParagraph() },
                    onStop = { vm.stopNarration() },
                    onTtsProviderChange = {
                        selectTtsProvider(vm, it, currentVoiceIdState, currentVoiceNameState, elevenLabsDefaultVoiceNameState)
                    },
                    onReadingLanguageChange = { vm.setReadingLanguage(it) },
                    onVoiceClick = { showVoicePicker = true },
                    onBgGenClick = { showBgGenDialog = true },
                    colors = rc,
                    bgBookGenState = bgBookGenState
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
                // The toast text takes the theme text color only, with no surface drawn behind it.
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
                // ifEmpty picks the success text when no error message was recorded by the
                // background-generation effect.
                Text(text = bgGenErrorMsg.ifEmpty { "Generation complete" })
            }

            // Paragraph indicator — SCROLL mode only, while the player is hidden
            if (!showPlayer && readingMode == ReadingMode.SCROLL) {
                // One-based position, for example index 4 with 120 paragraphs shows "5 из 120"; a
                // current index of -1 shows 0.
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
        // LOCAL_DEVICE is replaced by ELEVEN_LABS, so the dialog always opens on a cloud provider.
        mutableStateOf(if (ttsProvider == TtsProvider.LOCAL_DEVICE) TtsProvider.ELEVEN_LABS else ttsProvider)
    }
    var showBgVoicePicker by remember { mutableStateOf(false) }

    // ── BACKGROUND GENERATION DIALOG ──
    if (showBgGenDialog) {
        // Gets the background-generation provider and voice rather than the player's; only the
        // norm provider and the language callbacks reach the view model directly.
        BackgroundGenerationDialog(
            ttsProvider = bgGenProvider,
            readingLanguage = readingLanguage,
            currentVoiceId = bgGenVoiceId,
            currentVoiceName = bgGenVoiceName,
            rc = rc,
            vm = vm,
            onSetTtsProvider = { provider ->
                bgGenProvider = provider
                // Switch to the provider's default voice
                if (provider == TtsProvider.SPEECH_KIT) {
                    // SPEECH_KIT takes "ermil" and "Ermil"; any other provider, LOCAL_DEVICE
                    // included, takes the ELEVEN_LABS default literal and
                    // elevenLabsDefaultVoiceName.
                    bgGenVoiceId = "ermil"
                    bgGenVoiceName = "Ermil"
                } else {
                    bgGenVoiceId = "ZthjuvLPty3kTMaNKVKb"
                    bgGenVoiceName = elevenLabsDefaultVoiceName
                }
            },
            onSetNormProvider = { normalization -> vm.setNormProvider(normalization) },
            onSetReadingLanguage = { lang -> vm.setReadingLanguage(lang) },
            onVoicePickerRequest = { showBgVoicePicker = true },
            onDismiss = { showBgGenDialog = false }
        )
    }

    // ── Sign-in required dialog ──
    if (showAuthRequiredDialog) {
        // The dialog text is fixed English, and both the button and an outside tap only clear the
        // flag.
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
        // Picking a voice here sets only the background-generation id and name and closes the
        // sheet; the view model and voice_prefs are left alone.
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
                        // Example: favorites [A, B] and toggling A give [B]; with only [A],
                        // toggling A leaves [A]. The favorites list is the same one the main
                        // picker uses.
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
        // A pick applies at once: the view model gets the id, the screen state updates and
        // voice_prefs stores both id and name through apply; the sheet stays open until dismissed.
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
        // State delegates cannot be smart-cast, so the null check in the condition is followed by
        // !! when the sheet is built.
        BookInfoSheet(
            meta = bookMeta!!,
            onDismiss = { showBookInfo = false }
        )
    }

    // ── Contents bottom sheet ──
    if (showContents) {
        ContentsSheet(
            chapters = chapters,
            rc = rc,
            onChapter = { chapter ->
                showContents = false
                // Switch to SCROLL mode and jump to chapter start
                if (readingMode != ReadingMode.SCROLL) {
                    // The mode and syncParaIndex are set before the scroll; a list that is
                    // composed by this switch starts at syncParaIndex through its entry effect.
                    readingMode = ReadingMode.SCROLL
                }
                // Find the chapter's first paragraph among the displayed paragraphs
                val chapterText = vm.displayParagraphs.value.getOrNull(chapter.paragraphIndex) ?: ""
                val filteredIdx = vm.displayParagraphs.value.indexOfFirst { it == chapterText }.coerceAtLeast(0)
                // A list composed by this switch starts where syncParaIndex points.
                syncParaIndex = filteredIdx
                coroutineScope.launch {
                    // The animation runs in the screen scope; if the list is composed only by this
                    // switch, its entry effect also scrolls to the same index.
                    listState.animateScrollToItem(filteredIdx)
                }
            },
            onDismiss = { showContents = false }
        )
    }

    // ── Bookmarks bottom sheet ──
    if (showBookmarks) {
        // The sheet gets a copy; a delete changes the state list and the next recomposition passes
        // a fresh copy.
        BookmarksSheet(
            bookmarks.toList(),
            rc,
            onBookmark = { bookmark ->
                showBookmarks = false
                // Switch to SCROLL mode and jump to bookmark paragraph
                if (readingMode != ReadingMode.SCROLL) {
                    readingMode = ReadingMode.SCROLL
                }
                syncParaIndex = bookmark.paragraphIndex
                coroutineScope.launch {
                    // The bookmark's stored index is used directly, with no lookup by text as the
                    // contents path does.
                    listState.animateScrollToItem(bookmark.paragraphIndex)
                }
            },
            onDelete = { bookmark ->
                bookmarks.remove(bookmark)
                // Persist updated list to SharedPreferences
                val arr = org.json.JSONArray()
                bookmarks.forEach { bm ->
                    arr.put(org.json.JSONObject().apply {
                        // The whole array is rewritten after each removal; for example deleting
                        // the middle one of three bookmarks stores two objects.
                        put("idx", bm.paragraphIndex)
                        put("preview", bm.preview)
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

// Shows the bars and hides them again after five seconds.
internal fun showBars(
    onShowSystemUI: () -> Unit,
    scope: CoroutineScope,
    showTopBar: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    onHideSystemUI: () -> Unit
) {
    // Unlike tapZone's timer, this one also hides the player after 5 s; the earlier timer is
    // cancelled first, so only one hide is ever pending.
    showTopBar.value = true
    showPlayer.value = true
    showSettings.value = false
    onShowSystemUI()
    autoHideJob.value?.cancel()
    autoHideJob.value = scope.launch {
        delay(5000)
        showTopBar.value = false
        showSettings.value = false
        showPlayer.value = false
        onHideSystemUI()
    }
}

// Hides the bars at once and drops any pending auto-hide.
internal fun readerContentHideBars(
    onHideSystemUI: () -> Unit,
    autoHideJob: MutableState<Job?>,
    showTopBar: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>
) {
    // Cancel comes first, so a running timer cannot hide the bars a second time after a later
    // show.
    autoHideJob.value?.cancel(); showTopBar.value = false; showSettings.value = false; showPlayer.value = false; onHideSystemUI()
}

// ── Вспомогательные функции ───────────────────────────────────────────────────

/** Убирает маркеры \u0001TITLE:...\u0001 из ячейки параграфа */
private fun cleanText(para: String): String =
    if (para.startsWith("\u0001TITLE:")) para.removePrefix("\u0001TITLE:").removeSuffix("\u0001")
    else para

/** Закрывает текущую страницу: переносит буфер в результат и сбрасывает занятую высоту. */
private fun flushPage(
    pageBuf: Ref.ObjectRef<MutableList<Pair<Int, String>>>,
    result: MutableList<Pair<Int, List<Pair<Int, String>>>>,
    pageFirstIdx: Ref.IntRef,
    usedPx: Ref.FloatRef,
) {
    // An empty buffer is left alone, so two flushes in a row add no empty page. After copying, the
    // buffer gets a new list, so stored pages share no storage with later ones. The Ref arguments
    // act as out parameters for the caller's locals.
    if (pageBuf.element.isNotEmpty()) {
        result.add(pageFirstIdx.element to pageBuf.element.toList())
        pageBuf.element = ArrayList()
        usedPx.element = 0f
    }
}

/** Кол-во физических строк текста при заданной ширине (не меньше 1). */
private fun measurePhysicalLines(
    textMeasurer: TextMeasurer,
    titleStyle: TextStyle,
    pageStyle: TextStyle,
    availW: Int,
    text: String,
    isTitle: Boolean,
): Int {
    // Width-limited measure with no height limit; lineCount is floored at 1, so an empty text
    // still counts as one line.
    val layout: TextLayoutResult = textMeasurer.measure(
        text = AnnotatedString(text),
        style = if (isTitle) titleStyle else pageStyle,
        constraints = Constraints(maxWidth = availW),
    )
    return layout.lineCount.coerceAtLeast(1)
}

/** Индекс символа, на котором заканчивается видимая часть строки [lineIdx]. */
private fun getLineEnd(
    textMeasurer: TextMeasurer,
    titleStyle: TextStyle,
    pageStyle: TextStyle,
    availW: Int,
    text: String,
    isTitle: Boolean,
    lineIdx: Int,
): Int {
    // Measures the whole text again on every call; lineIdx must be below the line count of that
    // layout, and visibleEnd = true leaves trailing whitespace of the line out of the returned
    // offset.
    val layout: TextLayoutResult = textMeasurer.measure(
        text = AnnotatedString(text),
        style = if (isTitle) titleStyle else pageStyle,
        constraints = Constraints(maxWidth = availW),
    )
    return layout.getLineEnd(lineIdx, visibleEnd = true)
}

/** Высота фрагмента текста в пикселях; заголовок измеряется с выравниванием по центру. */
private fun measureChunkHeightPx(
    titleStyle: TextStyle,
    pageStyle: TextStyle,
    textMeasurer: TextMeasurer,
    availW: Int,
    text: String,
    isTitle: Boolean,
): Float {
    val style = if (isTitle) titleStyle.copy(textAlign = TextAlign.Center) else pageStyle
    val layout: TextLayoutResult = textMeasurer.measure(
        text = AnnotatedString(text),
        style = style,
        constraints = Constraints(maxWidth = availW),
    )
    // Pixel height of the whole layout, including the line height set in the chosen style.
    return layout.size.height.toFloat()
}

/** Кол-во страниц = размер списка страниц. */
internal fun pageCount(allPages: List<*>) = allPages.size

/** Обработчик тапа по зоне экрана: экран делится на сетку 3×3,
 *  левая и правая средние ячейки листают страницы, остальные передаются в [tapZone].
 */
private fun handleZoneTap(
    scope: CoroutineScope,
    tapZone: (Float, Float) -> Unit,
    pagerState: PagerState,
    isTracking: MutableState<Boolean>,
    offset: Offset,
    size: IntSize,
) {
    // Example: on 1080 × 2400, a tap at (100, 1200) is column 0, row 1 and turns back; (100, 200)
    // is row 0 and goes to tapZone. coerceIn keeps a tap on the right or bottom edge in cell 2.
    val col = (offset.x / size.width  * 3f).toInt().coerceIn(0, 2)
    val row = (offset.y / size.height * 3f).toInt().coerceIn(0, 2)
    when {
        // Both page turns clear isTracking before animating; going back is clamped at page 0.
        col == 0 && row == 1 -> scope.launch {
            isTracking.value = false
            pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
        }
        col == 2 && row == 1 -> scope.launch {
            isTracking.value = false
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
        else -> tapZone(offset.y, size.height.toFloat())
    }
}

// Одна страница пейджера ридера: обложка, аннотация или абзацы с номером страницы внизу
@Composable
fun PagerScope.readerPage(
    allPages: List<Pair<Int, List<Pair<Int, String>>>>,
    handleZoneTap: (Float, Float) -> Unit,
    rc: ReaderColors,
    sidePad: Dp,
    topPad: Dp,
    longPressedParaIndex: MutableIntState,
    bookMeta: State<BookMeta?>,
    pageStyle: TextStyle,
    density: Density,
    spacingBeforeTitlePx: Float,
    lineHeightPx: Float,
    spacingAfterPx: Float,
    titleStyle: TextStyle,
    textMeasurer: TextMeasurer,
    availW: Int,
    footerPad: Dp,
    availH: Int,
    imgLines: Int,
    longPressedReadFromIndex: MutableIntState,
    longPressedOffsetY: MutableFloatState,
    imgHeightDp: Dp,
    narrationStatus: State<NarrationStatus>,
    currentParaIndex: State<Int>,
    frozenTopPad: Ref.FloatRef,
    bmPrefs: SharedPreferences,
    pagerState: PagerState,
    vm: ReaderViewModel,
    displayParagraphs: State<List<String>>,
    bookmarks: SnapshotStateList<Bookmark>,
    showBookmarkToast: MutableState<Boolean>,
    s: AppStrings,
    pendingNarrationPage: MutableIntState,
    readerFont: MutableState<ReaderFont>,
    pageIdx: Int
) {
    // A page index past the list gives an empty page that starts at 0.
    val pageData = allPages.getOrElse(pageIdx) { Pair(0, emptyList()) }
    val pageStartIdx = pageData.first
    val pageParas = pageData.second
    // Inclusive index of the page's last paragraph; an empty page uses its start instead.
    val pageEndIdx = pageParas.lastOrNull()?.first ?: pageStartIdx

    val longPressedIdxForPage = longPressedParaIndex.intValue
    // This range test decides whether this page hosts the single popup; for example paragraphs 5
    // to 11 with a long press on 8 give true.
    val thisPageHasLongPress = longPressedIdxForPage in pageStartIdx..pageEndIdx

    // Страница — чистая обложка (маркер "\u0000COVER"): показываем обложку на всём фоне устройства
    if (pageParas.firstOrNull()?.second == "\u0000COVER") {
        // Only the first paragraph of the page is compared with the cover marker. Decoding is
        // remembered per cover string; empty, bad or undecodable data gives null and only the
        // black box shows.
        val coverBmp = remember(bookMeta.value?.coverBase64) {
            bookMeta.value?.coverBase64?.takeIf { it.isNotEmpty() }?.let {
                runCatching {
                    // decodeByteArray returns null for bytes it cannot decode, and runCatching
                    // covers the exception Base64.decode throws on malformed input.
                    val bytes = Base64.decode(it, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }.getOrNull()
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) {
                    detectTapGestures { offset -> handleZoneTap(offset.x, offset.y) }
                },
            contentAlignment = Alignment.Center
        ) {
            if (coverBmp != null) {
                Image(
                    bitmap = coverBmp,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        // Cover pages return here, so no page number is drawn on them.
        return
    }

    // Страница аннотации (маркер "\u0000ANNOTATION"): показываем весь текст аннотации без ограничений
    if (pageParas.firstOrNull()?.second == "\u0000ANNOTATION") {
        // The annotation is drawn uncut from the book meta; a null meta shows an empty text.
        val annotation = bookMeta.value?.annotation ?: ""
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(rc.background)
                .padding(horizontal = sidePad)
                .padding(top = topPad)
                .pointerInput(Unit) {
                    detectTapGestures { offset -> handleZoneTap(offset.x, offset.y) }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                annotation,
                modifier = Modifier.fillMaxWidth(),
                color = rc.text,
                style = pageStyle
            )
        }
        // Annotation pages also return before the page number is drawn.
        return
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Height is fixed to availH and clipped, so anything past the computed page height is cut
        // off instead of running into the footer.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sidePad)
                .padding(top = topPad)
                .height(with(density) { availH.toDp() })
                .clipToBounds()
                .pointerInput(pageIdx) {
                    detectTapGestures { offset -> handleZoneTap(offset.x, offset.y) }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Группируем абзацы: иллюстрации — отдельными блоками,
            // подряд идущий текст — общим блоком
            data class PageGroup(val isImg: Boolean, val items: List<Pair<Int, String>>, val groupStartIdx: Int)
            // Example: [text 5, text 6, image 7, text 8] gives the groups (5, 6), (7) and (8).
            val groups = mutableListOf<PageGroup>()
            var textGroup = mutableListOf<Pair<Int, String>>()
            var groupStart = pageStartIdx
            for ((paraIdx, text) in pageParas) {
                when {
                    text.startsWith("\u0000IMG:") -> {
                        if (textGroup.isNotEmpty()) {
                            groups += PageGroup(false, textGroup.toList(), groupStart)
                            textGroup = mutableListOf()
                        }
                        groups += PageGroup(true, listOf(paraIdx to text), paraIdx)
                    }
                    else -> {
                        // groupStart is reset to the first text index of each new group; the
                        // starting value pageStartIdx is used only if no text comes first.
                        if (textGroup.isEmpty()) groupStart = paraIdx
                        textGroup += paraIdx to text
                    }
                }
            }
            // Text still in the buffer after the loop becomes the last group.
            if (textGroup.isNotEmpty()) groups += PageGroup(false, textGroup.toList(), groupStart)

            for (group in groups) {
                when {
                    group.isImg -> {
                        // The marker prefix and suffix are stripped to leave the Base64 payload.
                        val b64 = group.items.first().second
                            .removePrefix("\u0000IMG:").removeSuffix("\u0000")
                        // remember inside the loop is positional and keyed by the payload, so each
                        // image slot caches its own bitmap.
                        val imgBmp = remember(b64) {
                            runCatching {
                                val bytes = Base64.decode(b64, Base64.DEFAULT)
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                            }.getOrNull()
                        }
                        if (imgBmp != null) {
                            Image(
                                bitmap = imgBmp,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(imgHeightDp),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            // An undecodable image keeps the same height as a decoded one, drawn
                            // as a rounded placeholder with a label.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(imgHeightDp)
                                    .background(rc.divider, RoundedCornerShape(4.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("[ иллюстрация ]", color = rc.secondaryText, fontSize = 11.sp)
                            }
                        }
                    }
                    else -> {
                        // PreparingFirst counts as speaking, so the highlight shows while the
                        // first audio is being prepared.
                        val isSpeaking = narrationStatus.value.let {
                            it is NarrationStatus.Playing || it is NarrationStatus.PreparingFirst
                        }
                        val currentIdx = currentParaIndex.value
                        val longPressedIdx = longPressedParaIndex.intValue
                        val highlightBg = rc.highlight.copy(alpha = 0.55f)
                        val longPressBg = rc.primary.copy(alpha = 0.15f)
                        // Если текущий абзац не в этом блоке, подсвечиваем первый абзац после него,
                        // а если такого нет — последний абзац блока
                        val highlightIdx = if (isSpeaking) {
                            // Example: for the group [5, 6, 7], currentIdx 6 gives 6, currentIdx 3
                            // gives 5 and currentIdx 9 gives 7.
                            val pageIndices = group.items.map { it.first }
                            if (currentIdx in pageIndices) currentIdx
                            else pageIndices.firstOrNull { it > currentIdx } ?: pageIndices.lastOrNull() ?: -1
                        } else -1
                        group.items.forEachIndexed { innerIdx, (paraIdx, text) ->
                            val isThisPara = isSpeaking && paraIdx == highlightIdx
                            val isLongPressed = paraIdx == longPressedIdx
                            // Titles show narration through text color and a long press through
                            // background; body text uses background for both.
                            val isTitle = text.startsWith("\u0001TITLE:")
                            if (isTitle) {
                                // Extra space above a title is added only when it is not the
                                // group's first item.
                                Spacer(Modifier.height(if (innerIdx > 0) with(density) { spacingBeforeTitlePx.toDp() } else 0.dp))
                                Text(
                                    text.removePrefix("\u0001TITLE:").removeSuffix("\u0001"),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(if (isLongPressed) longPressBg else Color.Transparent, RoundedCornerShape(3.dp)),
                                    style = titleStyle.copy(
                                        color = if (isThisPara) rc.highlight else rc.text,
                                        textAlign = TextAlign.Center
                                    )
                                )
                            } else {
                                // A long press outranks the narration highlight.
                                val paraBg = when {
                                    isLongPressed -> longPressBg
                                    isThisPara    -> highlightBg
                                    else          -> Color.Transparent
                                }
                                Text(
                                    text = text,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(paraBg, RoundedCornerShape(3.dp)),
                                    color = rc.text,
                                    style = pageStyle
                                )
                            }
                            // Отступ после каждого абзаца / заголовка — включая последний на странице
                            Spacer(Modifier.height(with(density) { spacingAfterPx.toDp() }))
                        }
                    }
                }
            }

            // Поповер — один экземпляр на страницу (якорится к Column, не к конкретному абзацу)
            if (thisPageHasLongPress) Popup(
                alignment = Alignment.TopCenter,
                // Смещение попапа на 8dp выше нажатого абзаца
                offset = IntOffset(0, (frozenTopPad.element + longPressedOffsetY.floatValue - with(density) { 8.dp.toPx() }).toInt()),
                onDismissRequest = { longPressedParaIndex.intValue = -1 },
                properties = PopupProperties(focusable = false)
            ) {
                // The popup's y offset is frozenTopPad plus the long-press Y minus 8dp in pixels,
                // truncated; for example 220 + 400 − 22 gives 598. The page start is passed as
                // firstParaIndex.
                readerParagraphSurface(
                    rc = rc,
                    firstParaIndex = pageStartIdx,
                    bmPrefs = bmPrefs,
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

        // Номер страницы
        Text(
            (pageIdx + 1).toString() + " / " + allPages.size,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = footerPad - 16.dp),
            color = rc.secondaryText.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontFamily = readerFont.value.family
        )
    }
}

/**
 * Draws a heading with the usual Markdown weights swapped: text outside ** pairs is bold, text
 * inside a pair is light italic, with an optional divider above.
 */
@Composable
private fun MarkdownHeading(line: String, fontSize: TextUnit, color: Color, showDivider: Boolean) {
    val annotated = buildAnnotatedString {
        // Non-greedy group: "**a** x **b**" gives two matches, a and b, rather than one span
        // covering both.
        val boldRegex = Regex("\\*\\*(.+?)\\*\\*")
        var last = 0
        for (mr in boldRegex.findAll(line)) {
            if (mr.range.first > last) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(line.substring(last, mr.range.first)) }
            }
            val boldInner = mr.groupValues[1].removePrefix("**").removeSuffix("**")
            // рендерим внутренность жирной скобки как light italic (не-bold)
            withStyle(SpanStyle(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic)) {
                append(boldInner)
            }
            // last moves past the closing ** so the next plain run starts after it.
            last = mr.range.last + 1
        }
        // Text after the final match, or the whole line when nothing matched, is added in bold.
        if (last < line.length) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(line.substring(last)) }
        }
    }
    Column {
        // Divider at 15% alpha of the text color, with 12dp above and below.
        if (showDivider) HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = color.copy(alpha = 0.15f))
        // Line height is 1.4 times the font size; for example 16sp gives 22.4sp.
        Text(annotated, fontSize = fontSize, lineHeight = fontSize * 1.4, color = color)
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * Same spans as MarkdownHeading, then a space and a fixed bracketed time range in monospace at 92%
 * of the size.
 */
@Composable
private fun MarkdownHeadingTimecode(line: String, fontSize: TextUnit, color: Color, showDivider: Boolean) {
    val annotated = buildAnnotatedString {
        val boldRegex = Regex("\\*\\*(.+?)\\*\\*")
        var last = 0
        for (mr in boldRegex.findAll(line)) {
            if (mr.range.first > last) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(line.substring(last, mr.range.first)) }
            }
            val boldInner = mr.groupValues[1].removePrefix("**").removeSuffix("**")
            // рендерим внутренность жирной скобки как light italic (не-bold)
            withStyle(SpanStyle(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic)) {
                append(boldInner)
            }
            last = mr.range.last + 1
        }
        if (last < line.length) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(line.substring(last)) }
        }
        append(" ")
        withStyle(SpanStyle(
            fontFamily = FontFamily.Monospace,
            fontSize = fontSize * 0.92,
            fontWeight = FontWeight.Normal,
            color = color
        )) {
            append("[25:00 - 00:00]")
        }
    }
    Column {
        if (showDivider) HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = color.copy(alpha = 0.15f))
        Text(annotated, fontSize = fontSize, lineHeight = fontSize * 1.4, color = color)
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * Standard weights for body text: plain runs are normal, ** runs are bold, and a ** run whose
 * content starts with [ and ends with ] is light italic. Example: "Hi **[aside]** and **bold**"
 * gives "Hi " normal, "[aside]" light italic, " and " normal and "bold" bold.
 */
@Composable
private fun MarkdownText(text: String, fontSize: TextUnit, color: Color) {
    val annotated = buildAnnotatedString {
        val regex = Regex("\\*\\*(.+?)\\*\\*")
        var last = 0
        for (mr in regex.findAll(text)) {
            if (mr.range.first > last)
                withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(text.substring(last, mr.range.first)) }
            // The brackets stay in the appended text; only the asterisks are dropped.
            val inner = mr.groupValues[1]
            if (inner.startsWith("[") && inner.endsWith("]"))
                // [comment] inside bold marker -> light italic not bold
                withStyle(SpanStyle(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic)) { append(inner) }
            else
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inner) }
            last = mr.range.last + 1
        }
        if (last < text.length)
            withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(text.substring(last)) }
    }
    Text(text = annotated, fontSize = fontSize, lineHeight = fontSize * 1.4, color = color)
}

/**
 * MarkdownText spans followed by a monospace time range whose start is 25 minutes plus
 * overlapSecs.
 */
@Composable
private fun MarkdownTextTimecode(text: String, fontSize: TextUnit, color: Color, overlapSecs: Int = 0) {
    val annotated = buildAnnotatedString {
        val regex = Regex("\\*\\*(.+?)\\*\\*")
        var last = 0
        for (mr in regex.findAll(text)) {
            if (mr.range.first > last)
                withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(text.substring(last, mr.range.first)) }
            val inner = mr.groupValues[1]
            if (inner.startsWith("[") && inner.endsWith("]"))
                // [comment] inside bold marker -> light italic not bold
                withStyle(SpanStyle(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic)) { append(inner) }
            else
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inner) }
            last = mr.range.last + 1
        }
        if (last < text.length)
            withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(text.substring(last)) }

        // Таймкод: начало 25 минут плюс перекрытие, конец 00:00
        val startMin = 25 + overlapSecs / 60
        // Example: overlapSecs 75 gives startMin 26 and startSec 15, printed as [26:15 - 00:00].
        val startSec = overlapSecs % 60
        val endMin = 0
        val endS = 0
        // %02d pads to two digits; a start of 100 minutes or more prints three.
        val tcText = "[%02d:%02d - %02d:%02d]".format(startMin, startSec, endMin, endS)
        append(" ")
        withStyle(SpanStyle(
            fontFamily = FontFamily.Monospace,
            fontSize = fontSize * 0.92,
            fontWeight = FontWeight.Normal,
            color = color
        )) {
            append(tcText)
        }
    }
    Text(text = annotated, fontSize = fontSize, lineHeight = fontSize * 1.4, color = color)
}

// Helpers that add a bookmark from a long press, start narration from the long-pressed
// paragraph, reset the long-press state, and build the animated top bar surface.

fun addBookmarkIfAbsent(firstParaIndex: Int, firstPara: String, bookmarks: SnapshotStateList<Bookmark>, bmPrefs: SharedPreferences, longPressedParaIndex: MutableIntState, showBookmarkToast: MutableState<Boolean>) {
    // Preview: the first 50 characters with trailing spaces trimmed, plus an ellipsis only when
    // the paragraph is longer than 50. A title or image marker in the raw paragraph stays in the
    // preview.
    val preview = firstPara.take(50).trimEnd() + if (firstPara.length > 50) "…" else ""
    // Duplicates are found by paragraph index; a repeated press adds nothing and shows no toast
    // but still closes the menu below.
    if (bookmarks.none { it.paragraphIndex == firstParaIndex }) {
        bookmarks.add(Bookmark(firstParaIndex, preview))
        saveBookmarks(bookmarks, bmPrefs)
        setShowBookmarkToast(showBookmarkToast, true)
    }
    resetLongPressedParaIndex(longPressedParaIndex)
}

fun startNarrationFromLongPress(firstParaIndex: Int, allPages: List<Pair<Int, List<Pair<Int, String>>>>, pagerState: PagerState, vm: ReaderViewModel, longPressedParaIndex: MutableIntState, longPressedReadFromIndex: MutableIntState, pendingNarrationPage: MutableIntState) {
    // The long-press state is reset before the start index is computed.
    resetLongPressedParaIndex(longPressedParaIndex)
    // The start is the later of the recorded read-from index and the page start; for example -1
    // and 12 give 12.
    val targetParaIdx = maxOf(getLongPressedReadFromIndex(longPressedReadFromIndex), firstParaIndex)
    // Last page whose first paragraph is valid and not past the start paragraph
    val destPage = allPages.indexOfLast { (fi, _) -> fi >= 0 && fi <= targetParaIdx }.takeIf { it >= 0 } ?: pagerState.currentPage
    setPendingNarrationPage(pendingNarrationPage, destPage)
    vm.startNarration(targetParaIdx)
}

fun regenerateLongPressedParagraph(longPressedParaIndex: MutableIntState, vm: ReaderViewModel) {
    // The index is read before the reset call, which is the order the regenerate request needs.
    vm.regenerateParagraph(getLongPressedParaIndex(longPressedParaIndex))
    resetLongPressedParaIndex(longPressedParaIndex)
}

fun clearLongPressedParagraph(longPressedParaIndex: MutableIntState) {
    resetLongPressedParaIndex(longPressedParaIndex)
}

/**
 * Negative full height: the top bar enters and leaves above the top edge.
 */
fun topBarEnterOffset(fullHeight: Int): Int = -fullHeight

fun topBarExitOffset(fullHeight: Int): Int = -fullHeight

@Composable
private fun AnimatedVisibilityScope.topBarAnimatedContent(rc: ReaderColors, onBack: () -> Unit, s: AppStrings, bookTitle: State<String>, readerFont: MutableState<ReaderFont>, bookMeta: State<BookMeta?>, showBookmarks: MutableState<Boolean>, showTopBar: MutableState<Boolean>, showContents: MutableState<Boolean>, showSettings: MutableState<Boolean>, showBookInfo: MutableState<Boolean>, vm: ReaderViewModel, fontSize: State<Float>, brightness: MutableFloatState, onThemeChange: (ReaderTheme) -> Unit, readerTheme: ReaderTheme, listState: LazyListState, readingMode: MutableState<ReadingMode>, currentPageFirstPara: MutableIntState, syncParaIndex: MutableState<Int>) {
    // Full-width elevated surface in the top-bar color; every holder passes through to
    // ReaderTopBar unchanged.
    Surface(modifier = Modifier.fillMaxWidth(), color = rc.topBar, shadowElevation = 4.dp) {
        ReaderTopBar(onBack, rc, s, bookTitle, readerFont, bookMeta, showSettings, showBookmarks, showContents, showBookInfo, showTopBar, fontSize, brightness, readerTheme, onThemeChange, listState, readingMode, currentPageFirstPara, syncParaIndex, vm)
    }
}

@Composable
internal fun ReaderBackIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back, tint = rc.primary)
}

/**
 * Opens the sheet and hides the top bar in one step.
 */
internal fun openBookmarks(showBookmarks: MutableState<Boolean>, showTopBar: MutableState<Boolean>) {
    setShowBookmarks(showBookmarks, true)
    setShowTopBar(showTopBar, false)
}

@Composable
internal fun BookmarksIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.Filled.Bookmarks, s.bookmarks, tint = rc.primary)
}

/**
 * Same pattern for contents: sheet on, bar off.
 */
internal fun openContents(showContents: MutableState<Boolean>, showTopBar: MutableState<Boolean>) {
    setShowContents(showContents, true)
    setShowTopBar(showTopBar, false)
}

@Composable
internal fun ContentsIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.AutoMirrored.Filled.List, s.contents, tint = rc.primary)
}

/**
 * Flips the panel flag through the accessors.
 */
internal fun toggleSettings(showSettings: MutableState<Boolean>) {
    setShowSettings(showSettings, !getShowSettings(showSettings))
}

@Composable
internal fun SettingsIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.Filled.Settings, s.settings, tint = rc.primary)
}

/**
 * Same pattern for book info: sheet on, bar off.
 */
internal fun openBookInfo(showBookInfo: MutableState<Boolean>, showTopBar: MutableState<Boolean>) {
    setShowBookInfo(showBookInfo, true)
    setShowTopBar(showTopBar, false)
}

@Composable
internal fun InfoIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.Filled.Info, s.menuInfo, tint = rc.primary)
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called from inside
 * AnimatedVisibility content. Every other argument is passed on unchanged to ReaderSettingsPanel.
 */
@Composable
internal fun AnimatedVisibilityScope.ReaderSurface(rc: ReaderColors, s: AppStrings, vm: ReaderViewModel, readerFont: MutableState<ReaderFont>, fontSize: State<Float>, brightness: MutableFloatState, onThemeChange: (ReaderTheme) -> Unit, readerTheme: ReaderTheme, listState: LazyListState, readingMode: MutableState<ReadingMode>, currentPageFirstPara: MutableIntState, syncParaIndex: MutableState<Int>) {
    Surface(color = rc.surface) {
        ReaderSettingsPanel(s, rc, vm, readerFont, fontSize, brightness, onThemeChange, readerTheme, listState, readingMode, currentPageFirstPara, syncParaIndex)
    }
}

// Settings panel of the reader: font size, highlight and brightness,
// theme, typeface, reading mode and screen orientation controls.
@Composable
fun ReaderSettingsPanel(
    strings: AppStrings,
    readerColors: ReaderColors,
    viewModel: ReaderViewModel,
    readerFont: androidx.compose.runtime.MutableState<ReaderFont>,
    fontSize: androidx.compose.runtime.State<Float>,
    brightness: androidx.compose.runtime.MutableFloatState,
    onThemeChange: (ReaderTheme) -> Unit,
    readerTheme: ReaderTheme,
    listState: LazyListState,
    readingMode: androidx.compose.runtime.MutableState<ReadingMode>,
    currentPageFirstPara: androidx.compose.runtime.MutableIntState,
    syncParaIndex: androidx.compose.runtime.MutableState<Int>
) {
    // Height is capped at 60% of the screen height in dp, for example 800dp gives 480dp, and the
    // column scrolls past that.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = (androidx.compose.ui.platform.LocalConfiguration.current.screenHeightDp * 0.6f).dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(strings.fontSize, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(2.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("А", color = readerColors.secondaryText, fontSize = 13.sp, fontFamily = readerFont.value.family)
            // steps = 7 gives nine stops from 12 to 28, one every 2sp. The slider only calls
            // setFontSize and shows whatever size the view model reports back.
            Slider(
                value = fontSize.value,
                onValueChange = { viewModel.setFontSize(it) },
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                valueRange = 12f..28f,
                steps = 7,
                colors = SliderDefaults.colors(thumbColor = readerColors.primary, activeTrackColor = readerColors.primary)
            )
            Text("А", color = readerColors.secondaryText, fontSize = 22.sp, fontFamily = readerFont.value.family)
        }
        Text(strings.lineSpacing, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(2.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.BrightnessLow, contentDescription = null, modifier = Modifier.size(16.dp), tint = readerColors.secondaryText)
            // Writes the shared holder; ReaderContent's brightness effect sets the window
            // brightness from it.
            Slider(
                value = brightness.floatValue,
                onValueChange = { brightness.floatValue = it },
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(thumbColor = readerColors.primary, activeTrackColor = readerColors.primary)
            )
            Icon(Icons.Filled.BrightnessHigh, contentDescription = null, modifier = Modifier.size(18.dp), tint = readerColors.secondaryText)
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each swatch uses its theme's fixed background; the label takes night text on NIGHT
            // and sepia text on the other two, WHITE included.
            listOf(
                ReaderTheme.SEPIA to strings.modeSepia,
                ReaderTheme.WHITE to strings.modeWhite,
                ReaderTheme.NIGHT to strings.modeDark
            ).forEach { (theme, label) ->
                Surface(
                    modifier = Modifier.weight(1f).clickable { onThemeChange(theme) }.border(
                        if (readerTheme == theme) 2.dp else 0.dp,
                        readerColors.primary, RoundedCornerShape(8.dp)
                    ),
                    shape = RoundedCornerShape(8.dp),
                    color = when (theme) {
                        ReaderTheme.SEPIA -> com.NortaRel.ai.ui.theme.BookColors.sepiaBackground
                        ReaderTheme.WHITE -> com.NortaRel.ai.ui.theme.BookColors.whiteBackground
                        ReaderTheme.NIGHT -> com.NortaRel.ai.ui.theme.BookColors.nightBackground
                    }
                ) {
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(6.dp)) {
                        Text(label, color = if (theme == ReaderTheme.NIGHT) com.NortaRel.ai.ui.theme.BookColors.nightText else com.NortaRel.ai.ui.theme.BookColors.sepiaText,
                            fontSize = 10.sp)
                    }
                }
            }
        }

        // ── Шрифт ───────────────────────────────────────────
        Spacer(Modifier.height(8.dp))
        Text(strings.fontFamily, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Writes the shared font holder; both reading modes read its family on the next
            // recomposition.
            ReaderFont.entries.forEach { font ->
                val isSelected = readerFont.value == font
                Surface(
                    modifier = Modifier.weight(1f).clickable { readerFont.value = font }
                        .border(if (isSelected) 2.dp else 0.dp, readerColors.primary, RoundedCornerShape(6.dp)),
                    shape = RoundedCornerShape(6.dp),
                    color = if (isSelected) readerColors.primary.copy(alpha = 0.1f) else readerColors.surface
                ) {
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(vertical = 7.dp)) {
                        Text(font.label, fontFamily = font.family, fontSize = 11.sp,
                            color = readerColors.text)
                    }
                }
            }
        }

        // ── Режим чтения ────────────────────────────────────
        Spacer(Modifier.height(8.dp))
        Text(strings.readingMode, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf(
                ReadingMode.SCROLL to strings.modeScroll,
                ReadingMode.PAGE   to strings.modePaginated
            ).forEach { (mode, label) ->
                val isSelected = readingMode.value == mode
                // The position is captured from the current mode before switching: SCROLL gives
                // the first visible item, PAGE gives the page start. Picking the mode that is
                // already active still rewrites syncParaIndex.
                Surface(
                    modifier = Modifier.weight(1f).clickable {
                        // Сохраняем, какой абзац сейчас виден
                        if (readingMode.value == ReadingMode.SCROLL) {
                            syncParaIndex.value = listState.firstVisibleItemIndex
                        } else {
                            syncParaIndex.value = currentPageFirstPara.intValue
                        }
                        readingMode.value = mode
                    }
                        .border(if (isSelected) 2.dp else 0.dp, readerColors.primary, RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSelected) readerColors.primary.copy(alpha = 0.1f) else readerColors.surface
                ) {
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(vertical = 8.dp)) {
                        Text(label, color = readerColors.text,
                            fontSize = 12.sp)
                    }
                }
            }
        }

        // ── Ориентация экрана ───────────────────────────────
        Spacer(Modifier.height(8.dp))
        Text(strings.screenOrientation, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // With a context that is not an Activity, the orientation reads as UNSPECIFIED and the
        // clicks change nothing.
        val activity = androidx.compose.ui.platform.LocalContext.current
            as? android.app.Activity
        val currentOrientation = activity?.requestedOrientation
            ?: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf(
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        to Icons.Filled.ScreenRotation,
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        to Icons.Filled.StayCurrentPortrait,
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        to Icons.Filled.StayCurrentLandscape
            ).forEach { (orientation, icon) ->
                val isSelected = currentOrientation == orientation
                Surface(
                    modifier = Modifier.weight(1f).clickable {
                        // Setting requestedOrientation can make the platform recreate the activity
                        // when the orientation actually changes.
                        activity?.requestedOrientation = orientation
                    }.border(
                        if (isSelected) 2.dp else 0.dp,
                        readerColors.primary, RoundedCornerShape(8.dp)
                    ),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSelected)
                        readerColors.primary.copy(alpha = 0.1f)
                    else readerColors.surface
                ) {
                    Box(contentAlignment = Alignment.Center,
                        modifier = Modifier.padding(vertical = 8.dp)) {
                        Icon(icon, contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (isSelected) readerColors.primary
                            else readerColors.secondaryText)
                    }
                }
            }
        }
    }
}

// Small UI helpers used by the reader's content:
// font size and brightness updates, theme, font and reading-mode choices,
// orientation changes and the icon and label builders. The state accessors
// they use are in ReaderStateAccessors.kt.

@Composable
private fun PlainLabel(rc: ReaderColors, label: String) {
    Text(label, Modifier.padding(vertical = 8.dp), color = rc.text, fontSize = 13.sp,
        textAlign = TextAlign.Center)
}

@Composable
private fun FontOption(font: ReaderFont, rc: ReaderColors) {
    Text(font.label, Modifier.padding(vertical = 6.dp), color = rc.text,
        fontFamily = font.family, fontSize = 11.sp, textAlign = TextAlign.Center)
}

@Composable
private fun ThemeOption(theme: ReaderTheme, label: String) {
    val color = when (theme) {
        ReaderTheme.SEPIA -> BookColors.sepiaText
        ReaderTheme.WHITE -> BookColors.whiteText
        ReaderTheme.NIGHT -> BookColors.nightText
    }
    Text(label, Modifier.padding(vertical = 8.dp), color = color, fontSize = 13.sp,
        textAlign = TextAlign.Center)
}

@Composable
private fun ReaderIcon(icon: ImageVector, isSelected: Boolean, rc: ReaderColors) {
    // fillMaxWidth followed by wrapContentWidth centers the 22dp icon in its cell.
    Icon(icon, null, Modifier.fillMaxWidth().padding(vertical = 8.dp).wrapContentWidth(Alignment.CenterHorizontally).size(22.dp),
        tint = if (isSelected) rc.primary else rc.secondaryText)
}

// ── Helpers ────────────────────────────────────────────────────────────────

private fun setOrientation(activity: Activity?, orientation: Int) {
    activity?.requestedOrientation = orientation
}

private fun onFontSizeChange(vm: ReaderViewModel, size: Float) {
    vm.setFontSize(size)
}

private fun onBrightnessChange(brightness: MutableFloatState, value: Float) {
    setBrightness(brightness, value)
}

private fun onThemeSelected(onThemeChange: (ReaderTheme) -> Unit, theme: ReaderTheme) {
    onThemeChange(theme)
}

private fun onFontSelected(font: ReaderFont, readerFont: MutableState<ReaderFont>) {
    setReaderFont(readerFont, font)
}

private fun onReadingModeSelected(
    mode: ReadingMode,
    listState: LazyListState,
    readingMode: MutableState<ReadingMode>,
    currentPageFirstPara: MutableIntState,
    syncParaIndex: MutableState<Int>
) {
    // Unlike the panel's inline handler, picking the mode that is already active does nothing
    // here.
    if (mode != getReadingMode(readingMode)) {
        // Remember the paragraph being read so the new mode opens at the same place.
        setSyncParaIndex(
            syncParaIndex,
            if (getReadingMode(readingMode) == ReadingMode.SCROLL) listState.firstVisibleItemIndex
            else getCurrentPageFirstPara(currentPageFirstPara)
        )
        setReadingMode(readingMode, mode)
    }
}

/**
 * Both offset helpers return their argument unchanged.
 */
private fun slideInOffset(offset: Int): Int = offset

private fun slideOutOffset(offset: Int): Int = offset

// Bottom player shown inside the animated visibility scope, with its callbacks wired up.
@Composable
private fun AnimatedVisibilityScope.readerContentVisibilityContent(vm: ReaderViewModel, authRepository: AuthRepository, rc: ReaderColors, listState: LazyListState, showTopBar: MutableState<Boolean>, showPlayer: MutableState<Boolean>, showSettings: MutableState<Boolean>, autoHideJob: MutableState<Job?>, showVoicePicker: MutableState<Boolean>, showAuthRequiredDialog: MutableState<Boolean>, showBgGenDialog: MutableState<Boolean>, isTracking: MutableState<Boolean>, narrationStatus: State<NarrationStatus>, playbackState: State<PlaybackState>, displayParagraphs: State<List<String>>, ttsProvider: State<TtsProvider>, readingLanguage: State<ReadingLanguage>, chapters: State<List<BookChapter>>, currentParaIndex: State<Int>, currentVoiceName: MutableState<String>, favoriteVoices: MutableState<List<VoiceProfile>>, bgBookGenState: State<BgBookGenState>, scope: CoroutineScope, onHideSystemUI: () -> Unit, onShowSystemUI: () -> Unit, currentVoiceId: MutableState<String>, elevenLabsDefaultVoiceName: MutableState<String>) {
    // Values are read at the top, so a change in any of them recomposes the player.
    val narrStatus = narrationStatus.value
    val isPlaying = playbackState.value.isPlaying
    val isLoading = playbackState.value.isLoading
    val fromCache = playbackState.value.fromCache
    val currentPara = currentParaIndex.value
    val totalParas = displayParagraphs.value.size
    // Takes the last chapter starting at or before the index; for example chapters at 0, 30 and 80
    // with index 45 give the one at 30. This holds only when chapters are sorted by
    // paragraphIndex.
    val currentChapter = chapters.value.lastOrNull { it.paragraphIndex <= currentParaIndex.value }
    val chapterTitle = currentChapter?.title ?: ""
    val curVoiceName = currentVoiceName.value
    // The star state compares voice ids only.
    val isFavVoice = favoriteVoices.value.any { it.voiceId == currentVoiceId.value }
    // The player's tracking flag is driven directly by the tracking state.
    val tracking = isTracking.value
    val isLoggedIn = authRepository.isLoggedIn

    // Non-local providers require sign-in before the voice picker opens
    val requestVoicePicker = {
        if (ttsProvider.value == TtsProvider.LOCAL_DEVICE || authRepository.isLoggedIn) {
            showVoicePicker.value = true
        } else {
            showAuthRequiredDialog.value = true
        }
    }

    val openBgGenDialog = {
        if (authRepository.isLoggedIn) {
            showBgGenDialog.value = true
        } else {
            showAuthRequiredDialog.value = true
        }
    }

    // The skip buttons jump ten paragraphs, clamped to 0 and to size − 1; for example at 5 back
    // goes to 0, and at 95 of 100 forward goes to 99. Every control also calls showBars, which
    // restarts the 5 s hide.
    BottomPlayer(
        status = narrStatus,
        isPlaying = isPlaying,
        isLoadingAudio = isLoading,
        fromCache = fromCache,
        currentIndex = currentPara,
        totalParagraphs = totalParas,
        chapterTitle = chapterTitle,
        voiceName = curVoiceName,
        isFavorite = isFavVoice,
        isTracking = tracking,
        isAuthenticated = isLoggedIn,
        ttsProvider = ttsProvider.value,
        readingLanguage = readingLanguage.value,
        rc = rc,
        onPlayPause = {
            showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI)
            // Mulai narasi dari item pertama yang terlihat jika idle, toggle pause/resume jika tidak
            if (narrationStatus.value is NarrationStatus.Idle) {
                // Starting from Idle uses the first visible item of listState, whatever mode the
                // reader is in.
                vm.startNarration(listState.firstVisibleItemIndex)
            } else {
                vm.togglePlayPause()
            }
        },
        onStop = { vm.stopNarration(); showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI) },
        onSkipBack = { vm.seekTo((currentParaIndex.value - 10).coerceAtLeast(0)); showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI) },
        onSkipForward = { vm.seekTo((currentParaIndex.value + 10).coerceAtMost(displayParagraphs.value.size - 1)); showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI) },
        onVoicePicker = requestVoicePicker,
        onToggleTracking = { isTracking.value = !isTracking.value },
        onToggleFavorite = { syncVoiceSelection(currentVoiceId, favoriteVoices, currentVoiceName) },
        onSetNormProvider = { p -> onNormalizationProviderChosen(vm, p) },
        onSetTtsProvider = { p -> onTtsProviderChosen(vm, currentVoiceId, currentVoiceName, elevenLabsDefaultVoiceName, p) },
        onSetReadingLanguage = { lang -> onReadingLanguageChosen(vm, lang) },
        onCloudProviderBlocked = { requireAuthDialog(showAuthRequiredDialog) },
        onActivity = { showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI) },
        bgBookGenState = bgBookGenState.value,
        onBgGen = openBgGenDialog,
    )

}

// Adds the current voice to the favorites, or removes it when it is already there
private fun syncVoiceSelection(currentVoiceId: MutableState<String>, favoriteVoices: MutableState<List<VoiceProfile>>, currentVoiceName: MutableState<String>) {
    // No minimum count and no empty-id check here, unlike toggleFavoriteVoice and the pickers'
    // toggles; the added profile carries only id and name.
    val id = currentVoiceId.value
    if (favoriteVoices.value.any { it.voiceId == id }) {
        favoriteVoices.value = favoriteVoices.value.filterNot { it.voiceId == id }
    } else {
        favoriteVoices.value = favoriteVoices.value + VoiceProfile(voiceId = id, name = currentVoiceName.value)
    }
}

private fun onNormalizationProviderChosen(vm: ReaderViewModel, provider: NormalizationProvider) {
    vm.setNormProvider(provider)
}

/**
 * Clears the id; the name becomes empty for LOCAL_DEVICE and elevenLabsDefaultVoiceName for every
 * other provider, SPEECH_KIT included.
 */
private fun onTtsProviderChosen(vm: ReaderViewModel, currentVoiceId: MutableState<String>, currentVoiceName: MutableState<String>, elevenLabsDefaultVoiceName: MutableState<String>, provider: TtsProvider) {
    vm.setTtsProvider(provider)
    currentVoiceId.value = ""
    currentVoiceName.value = if (provider == TtsProvider.LOCAL_DEVICE) "" else elevenLabsDefaultVoiceName.value
}

private fun onReadingLanguageChosen(vm: ReaderViewModel, language: ReadingLanguage) {
    vm.setReadingLanguage(language)
}

private fun dismissAuthRequiredDialog(showAuthRequiredDialog: MutableState<Boolean>) {
    showAuthRequiredDialog.value = false
}

// Добавляет текущий голос в избранное или убирает его оттуда
internal fun toggleFavoriteVoice(
    currentVoiceId: MutableState<String>,
    currentVoiceName: MutableState<String>,
    favoriteVoices: MutableState<List<VoiceProfile>>
) {
    // An empty id is neither added nor removed.
    if (currentVoiceId.value.isEmpty()) return
    
    val existing = favoriteVoices.value.find { it.voiceId == currentVoiceId.value }
    val newFavs = if (existing != null) {
        // List minus an element removes only its first equal occurrence.
        favoriteVoices.value - existing
    } else {
        favoriteVoices.value + VoiceProfile(voiceId = currentVoiceId.value, name = currentVoiceName.value)
    }
    favoriteVoices.value = newFavs
}

internal fun selectNormProvider(vm: ReaderViewModel, normProvider: NormalizationProvider) {
    vm.setNormProvider(normProvider)
}

internal fun selectTtsProvider(
    vm: ReaderViewModel,
    provider: TtsProvider,
    currentVoiceId: MutableState<String>,
    currentVoiceName: MutableState<String>,
    elevenLabsDefaultVoiceName: MutableState<String>
) {
    val previous = vm.ttsProvider.value
    vm.setTtsProvider(provider)
    // A refused provider (login needed) or the same one picked again keeps the voice.
    if (vm.ttsProvider.value != provider || previous == provider) return
    // Example: ELEVEN_LABS to SPEECH_KIT, when accepted, sets "ermil" and "Ermil"; picking
    // SPEECH_KIT again has already returned above.
    when (provider) {
        TtsProvider.SPEECH_KIT -> {
            currentVoiceId.value = "ermil"; currentVoiceName.value = "Ermil"
        }
        TtsProvider.ELEVEN_LABS -> {
            currentVoiceId.value = "ZthjuvLPty3kTMaNKVKb"; currentVoiceName.value = elevenLabsDefaultVoiceName.value
        }
        TtsProvider.LOCAL_DEVICE -> {
            currentVoiceId.value = DefaultVoices.LOCAL_DEVICE_PROFILE.voiceId
            currentVoiceName.value = DefaultVoices.LOCAL_DEVICE_PROFILE.name
        }
    }
}

internal fun selectReadingLanguage(vm: ReaderViewModel, lang: ReadingLanguage) {
    // Narration is stopped after the setter.
    vm.setReadingLanguage(lang)
    vm.stopNarration()
}

// ══════════════════════════════════════════════════════════════════════════════
//                      ДИАЛОГ АВТОРИЗАЦИИ (требуется вход)
// ══════════════════════════════════════════════════════════════════════════════

internal fun requireAuthDialog(showAuthRequiredDialog: MutableState<Boolean>) {
    showAuthRequiredDialog.value = true
}

internal fun showBarsOnTap(
    scope: CoroutineScope,
    showTopBar: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    onHideSystemUI: () -> Unit,
    onShowSystemUI: () -> Unit
) {
    showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI)
}

internal fun checkAuthThenShowBgGen(
    authRepo: AuthRepository,
    showBgGenDialog: MutableState<Boolean>,
    showAuthRequiredDialog: MutableState<Boolean>
) {
    // Background generation needs sign-in; otherwise the auth dialog opens.
    if (authRepo.isLoggedIn) {
        showBgGenDialog.value = true
    } else {
        showAuthRequiredDialog.value = true
    }
}

// Смещения для анимаций появления/скрытия: сверху (-высота) и снизу (+высота)
internal fun slideFromTop(fullHeight: Int): Int = -fullHeight

/**
 * Positive full height: the panel enters and leaves through the bottom edge.
 */
internal fun slideFromBottom(fullHeight: Int): Int = fullHeight

@Composable
internal fun AnimatedVisibilityScope.BookmarkAddedBadge(rc: ReaderColors, s: AppStrings) {
    // A fixed dark chip with white text whatever the theme; only the icon takes the theme
    // highlight.
    Surface(
        color = Color(0xFF323232), shape = RoundedCornerShape(8.dp),
        shadowElevation = 4.dp
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Bookmark, null, Modifier.size(14.dp), tint = rc.highlight)
            Spacer(Modifier.width(6.dp))
            Text(s.bookmarkAdded, color = Color.White, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun AnimatedVisibilityScope.BgGenStatusBadge(bgGenErrorMsg: MutableState<String>) {
    // An empty message means success and a green surface; any text switches to red and the error
    // row.
    val isError = bgGenErrorMsg.value.isNotEmpty()
    Surface(
        color = if (isError) Color(0xFFB71C1C) else Color(0xFF2E7D32), shape = RoundedCornerShape(8.dp),
        shadowElevation = 4.dp
    ) {
        BgGenStatusRow(isError, bgGenErrorMsg)
    }
}

@Composable
private fun BgGenStatusRow(
    isError: Boolean,
    errorMsgState: MutableState<String>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isError) Icons.Filled.ErrorOutline else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(8.dp))
        // The error text puts the stored message after a fixed prefix.
        Text(
            text = if (isError) "Ошибка генерации: ${errorMsgState.value}" else "Генерация завершена! Книга готова к прослушиванию из кэша.",
            color = Color.White,
            fontSize = 13.sp,
            fontFamily = FontFamily.Serif,
        )
    }
}

private fun onVoiceChanged(
    vm: ReaderViewModel,
    voicePrefs: SharedPreferences,
    currentVoiceId: MutableState<String>,
    currentVoiceName: MutableState<String>,
    currentVoiceProfile: VoiceProfile,
) {
    // The same four steps as the main picker: view model, id, name, then voice_prefs through
    // apply, which writes asynchronously.
    vm.changeVoice(currentVoiceProfile.voiceId)
    currentVoiceId.value = currentVoiceProfile.voiceId
    currentVoiceName.value = currentVoiceProfile.name
    voicePrefs.edit()
        .putString("selected_voice_id", currentVoiceProfile.voiceId)
        .putString("selected_voice_name", currentVoiceProfile.name)
        .apply()
}

// Switching the background generation provider resets the voice to that provider's default.
private fun onBgGenProviderSelected(
    bgGenProvider: MutableState<TtsProvider>,
    bgGenVoiceId: MutableState<String>,
    bgGenVoiceName: MutableState<String>,
    elevenLabsDefaultVoiceName: MutableState<String>,
    provider: TtsProvider,
) {
    // Unlike the inline dialog callback, LOCAL_DEVICE gets the local device profile here.
    bgGenProvider.value = provider
    when (provider) {
        TtsProvider.SPEECH_KIT ->  { bgGenVoiceId.value = "ermil"; bgGenVoiceName.value = "Ermil" }
        TtsProvider.ELEVEN_LABS -> { bgGenVoiceId.value = "ZthjuvLPty3kTMaNKVKb"; bgGenVoiceName.value = elevenLabsDefaultVoiceName.value }
        TtsProvider.LOCAL_DEVICE -> { bgGenVoiceId.value = DefaultVoices.LOCAL_DEVICE_PROFILE.voiceId; bgGenVoiceName.value = DefaultVoices.LOCAL_DEVICE_PROFILE.name }
    }
}

private fun onNormProviderChange(vm: ReaderViewModel, provider: NormalizationProvider) {
    vm.setNormProvider(provider)
}

private fun onReadingLanguageChange(vm: ReaderViewModel, language: ReadingLanguage) {
    vm.setReadingLanguage(language)
}

private fun onBgVoiceSelected(
    bgGenVoiceId: MutableState<String>,
    bgGenVoiceName: MutableState<String>,
    showBgVoicePicker: MutableState<Boolean>,
    profile: VoiceProfile,
) {
    bgGenVoiceId.value = profile.voiceId
    bgGenVoiceName.value = profile.name
    showBgVoicePicker.value = false
}

private fun onToggleBgFavorite(favoriteVoices: MutableState<List<VoiceProfile>>, profile: VoiceProfile) {
    // No minimum count: removing the only favorite empties the list.
    val existing = favoriteVoices.value.find { it.voiceId == profile.voiceId }
    favoriteVoices.value = if (existing != null) {
        favoriteVoices.value - existing
    } else {
        favoriteVoices.value + profile
    }
}

private fun dismissBgVoicePicker(showBgVoicePicker: MutableState<Boolean>) {
    showBgVoicePicker.value = false
}

private fun onToggleFavorite(favoriteVoices: MutableState<List<VoiceProfile>>, profile: VoiceProfile) {
    val existing = favoriteVoices.value.find { it.voiceId == profile.voiceId }
    favoriteVoices.value = if (existing != null) {
        favoriteVoices.value - existing
    } else {
        favoriteVoices.value + profile
    }
}

@Composable
private fun AuthRequiredDismissButton(showAuthRequiredDialog: MutableState<Boolean>) {
    TextButton(onClick = { showAuthRequiredDialog.value = false }) { Text("\u041e\u041a") }
}

private fun openBgVoicePicker(showBgVoicePicker: MutableState<Boolean>) {
    showBgVoicePicker.value = true
}

private fun dismissBgGenDialog(showBgGenDialog: MutableState<Boolean>) {
    showBgGenDialog.value = false
}

private fun dismissVoicePicker(showVoicePicker: MutableState<Boolean>) {
    showVoicePicker.value = false
}

private fun dismissBookInfo(showBookInfo: MutableState<Boolean>) {
    showBookInfo.value = false
}

private fun onChapterSelected(
    coroutineScope: CoroutineScope,
    vm: ReaderViewModel,
    showContents: MutableState<Boolean>,
    readingMode: MutableState<ReadingMode>,
    scrollListState: LazyListState,
    ch: BookChapter,
) {
    showContents.value = false
    // SCROLL scrolls straight to the chapter's index; other modes call navigateTo on the view
    // model, with no lookup by text.
    if (readingMode.value == ReadingMode.SCROLL) {
        coroutineScope.launch { scrollListState.animateScrollToItem(ch.paragraphIndex) }
    } else {
        vm.navigateTo(ch.paragraphIndex)
    }
}

private fun dismissContents(showContents: MutableState<Boolean>) {
    showContents.value = false
}

private fun onBookmarkSelected(
    coroutineScope: CoroutineScope,
    vm: ReaderViewModel,
    showBookmarks: MutableState<Boolean>,
    readingMode: MutableState<ReadingMode>,
    scrollListState: LazyListState,
    bm: Bookmark,
) {
    showBookmarks.value = false
    // The same split for bookmarks: list scroll in SCROLL, navigateTo otherwise.
    if (readingMode.value == ReadingMode.SCROLL) {
        coroutineScope.launch { scrollListState.animateScrollToItem(bm.paragraphIndex) }
    } else {
        vm.navigateTo(bm.paragraphIndex)
    }
}

private fun onRemoveBookmark(bookmarks: SnapshotStateList<Bookmark>, bmPrefs: SharedPreferences, bm: Bookmark) {
    // Removes every bookmark with that paragraph index, then persists the rest.
    bookmarks.removeAll { it.paragraphIndex == bm.paragraphIndex }
    saveBookmarks(bookmarks, bmPrefs)
}

private fun clearBookmarks(bookmarks: SnapshotStateList<Bookmark>, bmPrefs: SharedPreferences) {
    bookmarks.clear()
    saveBookmarks(bookmarks, bmPrefs)
}

private fun dismissBookmarks(showBookmarks: MutableState<Boolean>) {
    showBookmarks.value = false
}

// Draws one paragraph as a title, an inline image or plain justified text,
// and handles taps, long presses and the long-press popup.
@Composable
fun ParagraphItem(
    paragraph: String,
    index: Int,
    isActive: Boolean,
    isLongPressed: Boolean,
    fontSize: Float,
    fontFamily: FontFamily,
    rc: ReaderColors,
    onTap: (Offset) -> Unit,
    onLongPress: () -> Unit,
    onBookmark: () -> Unit,
    onReadFrom: () -> Unit,
    hasCachedAudio: Boolean = false,
    cachedKb: Long = 0L,
    onRegenerate: () -> Unit = {},
) {
    // The marker checks come first: titles and images return early.
    val s = LocalStrings.current
    // ── Chapter heading: large, bold, centered ──
    if (paragraph.startsWith("\u0001TITLE:")) {
        val titleText = paragraph
            .removePrefix("\u0001TITLE:")
            .removeSuffix("\u0001")
        Column(modifier = Modifier.fillMaxWidth()) {
            // Space above every heading except the first paragraph
            if (index > 0) Spacer(modifier = Modifier.height(48.dp))
            Box(modifier = Modifier.fillMaxWidth()) {
                // Title size is the body size plus 4sp, with 1.5 times that as line height; for
                // example 18 gives 22sp and 33sp.
                val titleSize = (fontSize + 4f).sp
                val titleLineH = (titleSize.value * 1.5f).sp
                // A long press outranks the narration highlight.
                val titleBg = when {
                    isLongPressed -> rc.primary.copy(alpha = 0.15f)
                    isActive -> rc.highlight.copy(alpha = 0.55f)
                    else -> Color.Transparent
                }
                Text(
                    text = titleText,
                    fontSize = titleSize,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamily,
                    color = rc.text,
                    textAlign = TextAlign.Center,
                    lineHeight = titleLineH,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(titleBg, RoundedCornerShape(3.dp))
                        .padding(bottom = 16.dp)
                        .pointerInput(index) {
                            detectTapGestures(
                                onLongPress = { onLongPress() },
                                onTap = { onTap(it) },
                            )
                        },
                )
                if (isLongPressed) {
                    // The dismiss lambda calls the toggle, which closes the menu because this item
                    // is the long-pressed one.
                    val dismissMenu = remember(onLongPress) { { onLongPress() } }
                    Popup(onDismissRequest = dismissMenu,
                        properties = PopupProperties(focusable = false)) {
                        // Titles offer only read from here; they have no bookmark or regenerate
                        // action.
                        Card(
                            modifier = Modifier.padding(4.dp),
                            colors = CardDefaults.cardColors(containerColor = rc.playerBg),
                            elevation = CardDefaults.cardElevation(8.dp),
                            shape = RoundedCornerShape(8.dp),
                        ) {
                            val readFromHere = remember(onReadFrom) {
                                { onReadFrom() }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.clickable(onClick = readFromHere)
                                    .padding(horizontal = 12.dp, vertical = 8.dp)) {
                                Icon(Icons.Rounded.PlayArrow, null, tint = rc.text, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text("Читать отсюда", style = MaterialTheme.typography.bodySmall, color = rc.text)
                            }
                        }
                    }
                }
            }
        }
        return
    }
    // ── Embedded image ────────────────────────────────────────────────────────
    if (paragraph.startsWith("\u0000IMG:")) {
        // The bitmap is cached per payload; an undecodable payload draws nothing, so the item
        // takes no height.
        val b64 = paragraph.removePrefix("\u0000IMG:").removeSuffix("\u0000")
        val bmp = remember(b64) {
            runCatching {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
        // Images take taps only; they have no long-press menu.
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .pointerInput(index) {
                        detectTapGestures { tapPos -> onTap(tapPos) }
                    }
            )
        }
        return
    }

    // ── Text paragraph ────────────────────────────────────────────────────────
    Box(modifier = Modifier.fillMaxWidth()) {
        val baseSize = fontSize.sp
        // Body line height is 1.65 times the size; for example 16 gives 26.4sp.
        val lineH = (fontSize * 1.65).sp
        val bg = when {
            isLongPressed -> rc.primary.copy(alpha = 0.15f)
            isActive -> rc.highlight.copy(alpha = 0.55f)
            else -> Color.Transparent
        }
        Text(
            text = paragraph,
            fontSize = baseSize,
            fontFamily = fontFamily,
            color = rc.text,
            textAlign = TextAlign.Justify,
            lineHeight = lineH,
            modifier = Modifier
                .fillMaxWidth()
                .background(bg, RoundedCornerShape(3.dp))
                .pointerInput(index) {
                    detectTapGestures(
                        onLongPress = { onLongPress() },
                        onTap = { onTap(it) },
                    )
                }
                .padding(vertical = 5.dp),
        )

        // Long-press popup menu
        if (isLongPressed) {
            val dismiss = remember(onLongPress) { { onLongPress() } }
            Popup(
                onDismissRequest = dismiss,
                properties = PopupProperties(focusable = false),
            ) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = rc.playerBg),
                    elevation = CardDefaults.cardElevation(8.dp),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.padding(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each action runs its callback, then the toggle, which closes the menu.
                        val bookmark = remember(onBookmark, onLongPress) { { onBookmark(); onLongPress() } }
                        val readFrom = remember(onReadFrom, onLongPress) { { onReadFrom(); onLongPress() } }
                        val regen = remember(onRegenerate, onLongPress) { { onRegenerate(); onLongPress() } }
                        TextButton(onClick = bookmark) {
                            Icon(Icons.Rounded.Bookmark, null, tint = rc.text)
                            Spacer(Modifier.width(4.dp))
                            Text(s.tocBookmark, style = MaterialTheme.typography.bodySmall, color = rc.text)
                        }
                        TextButton(onClick = readFrom) {
                            Icon(Icons.Rounded.PlayArrow, null, tint = rc.text)
                            Spacer(Modifier.width(4.dp))
                            Text(s.tocReadHere, style = MaterialTheme.typography.bodySmall, color = rc.text)
                        }
                        // Regenerate control when audio for this paragraph is cached.
                        if (hasCachedAudio) {
                            TextButton(onClick = regen) {
                                Icon(Icons.Rounded.Refresh, null, tint = rc.primary)
                                Spacer(Modifier.width(4.dp))
                                // cachedKb arrives already divided by 1024 in ReaderContent.
                                Text(
                                    "Заново (${cachedKb}КБ)",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = rc.primary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Action column of a paragraph item: bookmark, read-from-here and regenerate rows,
// the last one with the paragraph's audio cache status.
@Composable
internal fun ParagraphActionsList(
    onBookmark: () -> Unit,
    rc: ReaderColors,
    onReadFrom: () -> Unit,
    hasCachedAudio: Boolean,
    onRegenerate: () -> Unit,
    onLongPress: () -> Unit,
    s: AppStrings,
    cachedKb: Long
) {
    // The bookmark and read rows call their callbacks only; the regenerate row also calls
    // onLongPress.
    Column(modifier = Modifier.padding(4.dp)) {
        Row(
            modifier = Modifier.clickable(onClick = onBookmark)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Bookmark, null, modifier = Modifier.size(18.dp), tint = rc.primary)
            Spacer(Modifier.width(10.dp))
            Text(s.tocBookmark, color = rc.text, fontSize = 15.sp)
        }
        HorizontalDivider(color = rc.divider)
        Row(
            modifier = Modifier.clickable(onClick = onReadFrom)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(18.dp), tint = rc.primary)
            Spacer(Modifier.width(10.dp))
            Text(s.tocReadHere, color = rc.text, fontSize = 15.sp)
        }
        HorizontalDivider(color = rc.divider)
        // Regenerate is disabled and greyed out without cached audio.
        Row(
            modifier = Modifier
                .clickable(enabled = hasCachedAudio, onClick = { onRegenerate(); onLongPress() })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Refresh, null, modifier = Modifier.size(18.dp),
                tint = if (hasCachedAudio) rc.primary else rc.secondaryText.copy(alpha = 0.4f)
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Новая генерация",
                    color = if (hasCachedAudio) rc.text else rc.secondaryText.copy(alpha = 0.4f),
                    fontSize = 15.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (hasCachedAudio) {
                        val accentGreen = Color(0xFF4CAF50)
                        Icon(
                            Icons.Filled.CheckCircle, null,
                            modifier = Modifier.size(11.dp), tint = accentGreen
                        )
                        Spacer(Modifier.width(3.dp))
                        // Shows cachedKb / 1024 with integer division; for example 2048 gives
                        // "cache 2 KB".
                        Text(
                            "cache ${cachedKb / 1024} KB",
                            color = accentGreen, fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    } else {
                        Text(
                            "cache",
                            color = rc.secondaryText.copy(alpha = 0.35f),
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace,
                            textDecoration = TextDecoration.LineThrough
                        )
                    }
                }
            }
        }
    }
}

// ─── Shared ──────────────────────────────────────────────────────────────────

@Composable
private fun ErrorCard(message: String, onBack: () -> Unit, rc: com.NortaRel.ai.ui.theme.ReaderColors) {
    // Back button at the top; the icon and the message are centered in the remaining space.
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Назад", tint = rc.primary) }
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(Icons.Filled.Error, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(48.dp))
            Spacer(Modifier.height(16.dp))
            Text(message, color = rc.text, fontSize = 15.sp)
        }
    }
}

// ── Short language label ──────────────────────────────────────────────────────

internal fun langShortName(lang: ReadingLanguage): String = when (lang.code) {
    "ar"       -> "Ar"
    "cs"       -> "Cs"
    "de"       -> "De"
    "el"       -> "El"
    "en"       -> "En"
    "es"       -> "Es"
    "fi"       -> "Fi"
    "fr"       -> "Fr"
    "he"       -> "He"
    "hi"       -> "Hi"
    "it"       -> "It"
    "ja"       -> "Ja"
    "kk"       -> "Kk"
    "ko"       -> "Ko"
    "nl"       -> "Nl"
    "pl"       -> "Pl"
    "pt"       -> "Pt"
    "ru"       -> "Rus"
    "sv"       -> "Sv"
    "tr"       -> "Tr"
    "uk"       -> "Uk"
    "zh"       -> "Zh"
    "original" -> "Orig"
    else       -> lang.code.take(3).replaceFirstChar { it.uppercase() }
}
@Composable internal fun PlayerChip(label:String, active:Boolean, rc:ReaderColors, onClick:()->Unit) {
    // Active chips get a 13% fill and a 50% border in the primary color; inactive ones get a
    // divider border.
    Box(modifier=Modifier.clip(RoundedCornerShape(5.dp)).background(if(active)rc.primary.copy(0.13f) else Color.Transparent)
        .border(0.8.dp,if(active)rc.primary.copy(0.5f)else rc.divider,RoundedCornerShape(5.dp))
        .clickable(onClick=onClick).padding(horizontal=7.dp,vertical=3.dp),
        contentAlignment=Alignment.Center) {
        Text(label, color=if(active)rc.primary else rc.secondaryText,
            fontSize=10.sp, fontFamily=FontFamily.Serif,
            fontWeight=FontWeight.SemiBold)
    }
}

private val TtsProviderButtonWidth = 150.dp
@Composable
internal fun TtsProviderDropdown(
    selected: TtsProvider,
    isAuthenticated: Boolean,
    rc: ReaderColors,
    onSelected: (TtsProvider) -> Unit,
    onActivity: () -> Unit,
) {
    // The open state is local to this dropdown.
    val expanded = remember { mutableStateOf(false) }
    // Fixed order: ELEVEN_LABS, SPEECH_KIT, LOCAL_DEVICE.
    val providers = remember { listOf(TtsProvider.ELEVEN_LABS, TtsProvider.SPEECH_KIT, TtsProvider.LOCAL_DEVICE) }
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .width(TtsProviderButtonWidth)
                .clip(RoundedCornerShape(5.dp))
                .background(rc.primary.copy(alpha = 0.13f))
                .border(0.8.dp, rc.primary.copy(alpha = 0.5f), RoundedCornerShape(5.dp))
                .clickable { onActivity(); expanded.value = true }
                .semantics(properties = {
                    role = Role.DropdownList
                })
                .padding(start = 7.dp, top = 3.dp, end = 4.dp, bottom = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = selected.displayName,
                    modifier = Modifier.weight(1f),
                    color = rc.primary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1
                )
                Icon(
                    Icons.Filled.ArrowDropDown,
                    null,
                    tint = rc.primary,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
        // The menu is at least as wide as the 150dp button and at most 260dp.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { onActivity(); expanded.value = false },
            modifier = Modifier
                .widthIn(min = TtsProviderButtonWidth, max = 260.dp)
                .background(rc.playerBg)
        ) {
            providers.forEach { p ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                p.displayName,
                                color = if (p == selected) rc.primary else rc.primary,
                                fontWeight = if (p == selected) FontWeight.Bold else FontWeight.Normal,
                                fontSize = 13.sp
                            )
                            Text(
                                when (p) {
                                    TtsProvider.ELEVEN_LABS -> "Voces neurales premium"
                                    TtsProvider.SPEECH_KIT -> "Servicios Google/Yandex"
                                    TtsProvider.LOCAL_DEVICE -> "Voz offline del dispositivo"
                                },
                                color = rc.secondaryText,
                                fontSize = 10.sp
                            )
                        }
                    },
                    onClick = { onSelected(p); expanded.value = false },
                    leadingIcon = {
                        if (p.isCloud && !isAuthenticated) {
                            // A cloud provider shows a lock while signed out, otherwise the
                            // selected one shows a dot; a locked item still calls onSelected when
                            // clicked.
                            Icon(Icons.Filled.Lock, null, tint = rc.secondaryText, modifier = Modifier.size(16.dp))
                        } else if (p == selected) {
                            Box(Modifier.size(7.dp).clip(CircleShape).background(rc.primary))
                        }
                    },
                    modifier = Modifier.background(
                        if (p == selected) rc.primary.copy(alpha = 0.1f) else Color.Transparent
                    )
                )
            }
        }
    }
}

// Dropdown for choosing the TTS provider; cloud providers are shown locked when the user is not signed in.
@Composable
private fun TtsProviderDropdown(
    providers: List<TtsProvider>,
    selected: TtsProvider,
    isAuthenticated: Boolean,
    onSelected: (TtsProvider) -> Unit,
    rc: ReaderColors,
    onActivity: () -> Unit
) {
    // Private overload that takes the provider list from the caller; a click closes the menu
    // before calling onSelected.
    var expanded by remember { mutableStateOf(false) }

    Box {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = {
                    expanded = true
                    onActivity()
                })
                .semantics { contentDescription = "Источник озвучивания" }
                .background(rc.background)
                .border(0.5.dp, rc.divider, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = selected.displayName,
                    color = rc.text,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Serif,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(text = "▾", color = rc.secondaryText, fontSize = 11.sp, fontFamily = FontFamily.Serif)
            }
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
                onActivity()
            },
            modifier = Modifier.background(rc.background)
        ) {
            providers.forEach { p ->
                val isSelected = p == selected
                // Locked only dims the label and adds a lock icon; the item stays clickable.
                val locked = p.isCloud && !isAuthenticated
                val onClickForProvider = remember(onSelected, p) {
                    {
                        expanded = false
                        onSelected(p)
                    }
                }
                DropdownMenuItem(
                    text = {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                p.displayName,
                                color = when {
                                    locked -> rc.secondaryText.copy(alpha = 0.72f)
                                    isSelected -> rc.primary
                                    else -> rc.text
                                },
                                fontSize = 13.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                fontFamily = FontFamily.Serif,
                                softWrap = false,
                                maxLines = 1
                            )

                            Text(
                                p.description,
                                color = rc.secondaryText,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Serif,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    },
                    onClick = onClickForProvider,
                    leadingIcon = if (locked) {
                        {
                            Icon(
                                imageVector = Icons.Filled.Lock,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = rc.secondaryText
                            )
                        }
                    } else null,
                    trailingIcon = if (isSelected) {
                        {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = rc.primary
                            )
                        }
                    } else null
                )

                // A divider follows every item but the last, found by equality with
                // providers.last().
                if (p != providers.last()) {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = rc.divider
                    )
                }
            }
        }
    }
}

// ─── Bottom player ────────────────────────────────────────────────────────────

@Composable
fun BottomPlayer(
    status: NarrationStatus,
    isPlaying: Boolean,
    isLoadingAudio: Boolean,
    fromCache: Boolean,
    currentIndex: Int,
    totalParagraphs: Int,
    chapterTitle: String,
    voiceName: String,
    isFavorite: Boolean,
    isTracking: Boolean,
    isAuthenticated: Boolean,
    ttsProvider: TtsProvider,
    readingLanguage: ReadingLanguage,
    rc: ReaderColors,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onSkipBack: () -> Unit,
    onSkipForward: () -> Unit,
    onVoicePicker: () -> Unit,
    onToggleTracking: () -> Unit,
    onToggleFavorite: () -> Unit,
    onSetNormProvider: (NormalizationProvider) -> Unit,
    onSetTtsProvider: (TtsProvider) -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    onCloudProviderBlocked: () -> Unit,
    onActivity: () -> Unit,
    bgBookGenState: BgBookGenState = BgBookGenState.Idle,
    onBgGen: () -> Unit = {},
) {
    val s = LocalStrings.current
    var showLangMenu by remember { mutableStateOf(false) }

    Surface(
        modifier       = Modifier.fillMaxWidth(),
        color          = rc.playerBg,
        shadowElevation = 8.dp
    ) {
        Column(Modifier.navigationBarsPadding()) {

            if (totalParagraphs > 0) {
                // Progress is (index + 1) / total; for example index 49 of 200 gives 0.25.
                val pct = totalParagraphs.takeIf { it > 0 }?.let {
                    (currentIndex + 1).toFloat() / it
                } ?: 0f
                LinearProgressIndicator(
                    progress  = { pct },
                    modifier  = Modifier.fillMaxWidth().height(3.dp),
                    color     = rc.primary,
                    trackColor = rc.divider
                )
            }

            Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onSkipBack, enabled = totalParagraphs > 0) {
                    Icon(
                        Icons.Default.SkipPrevious, "Previous",
                        tint = if (totalParagraphs > 0) rc.secondaryText else rc.divider
                    )
                }

                // Enabled when status is not Idle or there is text.
                IconButton(
                    onClick = { onActivity(); onPlayPause() },
                    enabled = status != NarrationStatus.Idle || totalParagraphs > 0
                ) {
                    val bgColor = if (status != NarrationStatus.Idle || totalParagraphs > 0)
                        rc.primary else rc.divider
                    Box(
                        Modifier.size(48.dp).clip(CircleShape).background(bgColor),
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner wins over any icon; Idle shows Play, isPlaying shows Pause,
                        // anything else shows Resume.
                        when {
                            isLoadingAudio -> CircularProgressIndicator(
                                Modifier.size(24.dp), color = rc.background, strokeWidth = 2.dp
                            )
                            status == NarrationStatus.Idle ->
                                Icon(Icons.Default.PlayArrow, "Play", tint = rc.background)
                            isPlaying ->
                                Icon(Icons.Default.Pause, "Pause", tint = rc.background)
                            else ->
                                Icon(Icons.Default.PlayArrow, "Resume", tint = rc.background)
                        }
                    }
                }

                IconButton(onClick = onSkipForward, enabled = totalParagraphs > 0) {
                    Icon(
                        Icons.Default.SkipNext, "Next",
                        tint = if (totalParagraphs > 0) rc.secondaryText else rc.divider
                    )
                }

                IconButton(onClick = { onActivity(); onVoicePicker() }) {
                    Icon(
                        Icons.Default.RecordVoiceOver, s.voices,
                        tint = if (voiceName.isNotEmpty()) rc.primary else rc.secondaryText
                    )
                }

                IconButton(onClick = onToggleTracking, enabled = totalParagraphs > 0) {
                    Icon(
                        if (isTracking) Icons.Default.MyLocation else Icons.Default.LocationDisabled,
                        s.ttsFollow,
                        tint = when {
                            totalParagraphs == 0 -> rc.divider
                            isTracking           -> rc.primary
                            else                 -> rc.secondaryText
                        }
                    )
                }

                // Enabled only when there is a chapter title.
                IconButton(onClick = onToggleFavorite, enabled = chapterTitle.isNotEmpty()) {
                    Icon(
                        if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                        s.voiceAddFav,
                        tint = when {
                            chapterTitle.isEmpty() -> rc.divider
                            isFavorite             -> rc.primary
                            else                   -> rc.secondaryText
                        }
                    )
                }

                // Total progress (left) + cloud enhancement button + stop button (right)
                Box(
                    modifier = Modifier.weight(1f).padding(end = 4.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.wrapContentWidth()
                    ) {
                        if (totalParagraphs > 0) {
                            Text(
                                "${currentIndex + 1}/$totalParagraphs",
                                style = MaterialTheme.typography.labelSmall,
                                color = rc.secondaryText,
                                modifier = Modifier.padding(end = 4.dp)
                            )
                            // The icon reflects fromCache.
                            Text(if (fromCache) "💾" else "🌐",
                                fontSize = 12.sp,
                                modifier = Modifier.padding(end = 4.dp))
                        }
                        // Cloud TTS enhancement button — only when Cloud TTS is active
                        if (ttsProvider.isCloud || ttsProvider == TtsProvider.ELEVEN_LABS) {
                            // The sheet flag is created inside the cloud branch, so moving to
                            // LOCAL_DEVICE drops it and it starts closed next time.
                            var showActionSheet = remember { mutableStateOf(false) }
                            IconButton(onClick = {
                                onActivity()
                                showActionSheet.value = true
                            }) {
                                Icon(
                                    Icons.Default.Settings,
                                    contentDescription = s.settings,
                                    tint = rc.secondaryText,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            var showLangMenu = remember { mutableStateOf(false) }
                            // blocked returns before any change; otherwise the norm and TTS
                            // providers are set, and hasContent false opens the language menu.
                            // Picking a language there also sets OPEN_AI and ELEVEN_LABS.
                            CloudEnhancementActionSheet(
                                show = showActionSheet,
                                s = s,
                                isAuthenticated = isAuthenticated,
                                ttsProvider = ttsProvider,
                                currentLanguage = readingLanguage,
                                onSelectProvider = { norm, tts, blocked, hasContent ->
                                    if (blocked) { onCloudProviderBlocked(); return@CloudEnhancementActionSheet }
                                    onSetNormProvider(norm)
                                    onSetTtsProvider(tts)
                                    if (!hasContent) showLangMenu.value = true
                                },
                                showLangMenu = showLangMenu,
                                onSetReadingLanguage = { lang ->
                                    onSetReadingLanguage(lang)
                                    onSetNormProvider(NormalizationProvider.OPEN_AI)
                                    onSetTtsProvider(TtsProvider.ELEVEN_LABS)
                                },
                                onGenBook = { onBgGen() },
                                bgBookGenState = bgBookGenState,
                                onDismiss = { showActionSheet.value = false }
                            )
                        }
                        // Stop shows the error color whenever status is not Idle.
                        IconButton(onClick = onStop) {
                            Icon(Icons.Default.Stop, s.ttsStop,
                                tint = if (status != NarrationStatus.Idle) MaterialTheme.colorScheme.error
                                       else rc.secondaryText.copy(alpha = 0.35f))
                        }
                        }
                    }
                }

                // Tapping the chapter line while signed in sets the outer showLangMenu.
                if (chapterTitle.isNotEmpty()) {
                    Text(
                        chapterTitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = rc.secondaryText,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 2.dp)
                            .then(
                                if (isAuthenticated)
                                    Modifier.clickable { showLangMenu = true }
                                else Modifier
                            )
                    )
                }
            } // end Column
        }
    }
}

@Composable
fun bottomPlayerBgStatusIcon(
    isBgRunning: Boolean, rc: ReaderColors, bgRotation: State<Float>,
) {
    // While generation runs, the sync icon rotates by rotationValue(bgRotation).
    if (isBgRunning) {
        Icon(Icons.Default.Sync, "Генерация книги...", Modifier.size(18.dp)
            .rotate(rotationValue(bgRotation)), tint = rc.primary)
    } else {
        Icon(Icons.Default.CloudDownload, "Фоновая генерация", Modifier.size(18.dp), tint = rc.secondaryText)
    }
}

@Composable
fun RowScope.bottomPlayerMinusTenLabel(rc: ReaderColors) {
    Text("-10с", color = rc.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun RowScope.bottomPlayerPlusTenLabel(rc: ReaderColors) {
    Text("+10с", color = rc.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun bottomPlayerStopIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.Default.Stop, s.ttsStop, Modifier.size(24.dp), tint = rc.secondaryText)
}

// ── Фоновая генерация аудио ────────────────────────────────────────────────────

@Composable
private fun BackgroundGenerationDialog(
    ttsProvider:        TtsProvider,
    readingLanguage:    ReadingLanguage,
    currentVoiceId:     String,
    currentVoiceName:   String,
    rc: ReaderColors,
    vm: ReaderViewModel,
    onSetTtsProvider:   (TtsProvider) -> Unit,
    onSetNormProvider:  (NormalizationProvider) -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    onVoicePickerRequest: () -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()

    // Локальные копии настроек, которые можно изменить в этом диалоге
    val localProvider = remember { mutableStateOf(ttsProvider) }
    val localLang     = remember { mutableStateOf(readingLanguage) }
    val showProviderDropdown = remember { mutableStateOf(false) }
    val showLangDropdown     = remember { mutableStateOf(false) }

    // Empty means no estimate; cost calculation fills it, and choosing LOCAL_DEVICE puts a notice
    // there.
    val costText = remember { mutableStateOf("") }
    val isCalcLoading = remember { mutableStateOf(false) }

    // SPEECH_KIT limits the languages to original, ru and en; every other provider gets the full
    // list.
    val availableLangs: List<ReadingLanguage> = when (localProvider.value) {
        TtsProvider.SPEECH_KIT -> ReadingLanguages.ALL.filter { it.code == "original" || it.code == "ru" || it.code == "en" }
        else                   -> ReadingLanguages.ALL
    }

    // usePlatformDefaultWidth false lets the surface set its own width, 92% of the window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        backgroundGenerationDialogSurface(rc, showProviderDropdown, localProvider, onSetTtsProvider, costText, onVoicePickerRequest, currentVoiceName, showLangDropdown, localLang, availableLangs, s, isCalcLoading, scope, vm, onSetNormProvider, onSetReadingLanguage, currentVoiceId, onDismiss)
    }
}

// State accessors of the background generation dialog and the dialog's surface.
// The surface holds BackgroundGenerationDialogContent.

internal fun backgroundGenerationDialogCostText(costText: MutableState<String>): String =
    costText.value

internal fun setBackgroundGenerationDialogCostText(costText: MutableState<String>, value: String) {
    costText.value = value
}

internal fun backgroundGenerationDialogIsCalcLoading(isCalcLoading: MutableState<Boolean>): Boolean =
    isCalcLoading.value

internal fun setBackgroundGenerationDialogIsCalcLoading(isCalcLoading: MutableState<Boolean>, value: Boolean) {
    isCalcLoading.value = value
}

// Dialog surface: 92% of the width, height wrapping its content.
@Composable
internal fun backgroundGenerationDialogSurface(
    rc: ReaderColors,
    showProviderDropdown: MutableState<Boolean>,
    localProvider: MutableState<TtsProvider>,
    onSetTtsProvider: (TtsProvider) -> Unit,
    costText: MutableState<String>,
    onVoicePickerRequest: () -> Unit,
    currentVoiceName: String,
    showLangDropdown: MutableState<Boolean>,
    localLang: MutableState<ReadingLanguage>,
    availableLangs: List<ReadingLanguage>,
    s: AppStrings,
    isCalcLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    vm: ReaderViewModel,
    onSetNormProvider: (NormalizationProvider) -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    currentVoiceId: String,
    onDismiss: () -> Unit
) {
    Surface(
        Modifier.fillMaxWidth(0.92f).wrapContentHeight(),
        RoundedCornerShape(16.dp),
        rc.playerBg,
        shadowElevation = 8.dp
    ) {
        BackgroundGenerationDialogContent(
            rc,
            showProviderDropdown,
            localProvider,
            onSetTtsProvider,
            costText,
            onVoicePickerRequest,
            currentVoiceName,
            showLangDropdown,
            localLang,
            availableLangs,
            s,
            isCalcLoading,
            scope,
            vm,
            onSetNormProvider,
            onSetReadingLanguage,
            currentVoiceId,
            onDismiss
        )
    }
}

// Inner content of the background generation dialog: provider, voice, language and cost
// controls, followed by the action buttons.
@Composable
private fun BackgroundGenerationDialogContent(
    rc: ReaderColors,
    showProviderDropdown: MutableState<Boolean>,
    localProvider: MutableState<TtsProvider>,
    onSetTtsProvider: (TtsProvider) -> Unit,
    costText: MutableState<String>,
    onVoicePickerRequest: () -> Unit,
    currentVoiceName: String,
    showLangDropdown: MutableState<Boolean>,
    localLang: MutableState<ReadingLanguage>,
    availableLangs: List<ReadingLanguage>,
    strings: AppStrings,
    isCalcLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    vm: ReaderViewModel,
    onSetNormProvider: (NormalizationProvider) -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    currentVoiceId: String,
    onDismiss: () -> Unit
) {
            // Top to bottom: title, provider, voice, language, the estimate box and the two
            // buttons.
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Фоновая генерация", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, color = rc.text, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(20.dp))

                // Провайдер TTS — dropdown
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("Источник\nозвучивания", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText, modifier = Modifier.width(110.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        OutlinedButton(
                            onClick = { showProviderDropdown.value = !showProviderDropdown.value },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(2.dp, rc.primary),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            ProviderButtonContent(rc, localProvider)
                        }
                        DropdownMenu(expanded = showProviderDropdown.value, onDismissRequest = { showProviderDropdown.value = false }, modifier = Modifier.background(rc.playerBg)) {
                            // A provider pick updates localProvider and calls onSetTtsProvider at
                            // once, so ReaderContent's background provider and voice defaults
                            // change while the dialog is still open.
                            ProviderMenuItems(onSetTtsProvider, rc, localProvider, showProviderDropdown, costText)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Голос
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("Голос", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText, modifier = Modifier.width(110.dp))
                    // Opens the background voice picker; the name shown comes from ReaderContent's
                    // bgGenVoiceName.
                    OutlinedButton(
                        onClick = { onVoicePickerRequest() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        VoiceNameContent(currentVoiceName, rc)
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Язык
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("Язык\nозвучивания", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText, modifier = Modifier.width(110.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        OutlinedButton(
                            onClick = { showLangDropdown.value = !showLangDropdown.value },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            LanguageButtonContent(rc, localLang)
                        }
                        DropdownMenu(expanded = showLangDropdown.value, onDismissRequest = { showLangDropdown.value = false }, modifier = Modifier.heightIn(max = 280.dp).background(rc.playerBg)) {
                            // Unlike the provider, a language choice only updates localLang
                            // here and is passed on later through confirmBackgroundGenerationClick.
                            // Clearing costText drops an estimate made for the old language.
                            LanguageDropdownItems(availableLangs, rc, localLang, strings, showLangDropdown, costText)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Строка сметы стоимости
                Surface(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, rc.divider),
                    color = rc.playerBg.copy(alpha = 0.6f)
                ) {
                    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.CenterStart) {
                        // The loading text wins, then an estimate, otherwise the prompt.
                        when {
                            isCalcLoading.value -> Text("Считаем...", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText)
                            costText.value.isNotEmpty() -> Text(costText.value, fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.text)
                            else -> Text("Нажмите «Рассчитать стоимость» для оценки", fontSize = 14.sp, fontFamily = FontFamily.Serif, color = rc.secondaryText)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Кнопки: Рассчитать стоимость + OK
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Hands the scope, loading flag, cost text, view model and local provider to
                    // startBackgroundGenerationClick.
                    OutlinedButton(
                        onClick = { startBackgroundGenerationClick(scope, isCalcLoading, costText, vm, localProvider) },
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.weight(1f)
                    ) {
                        Icon(Icons.Default.AttachMoney, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Рассчитать\nстоимость", fontFamily = FontFamily.Serif, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 15.sp)
                    }
                    // The dialog's local provider and language states, the current voice id and
                    // onDismiss are all handed to confirmBackgroundGenerationClick, which decides
                    // what is saved and whether the dialog closes.
                    Button(
                        onClick = {
                            confirmBackgroundGenerationClick(
                                onDismiss, onSetTtsProvider, onSetNormProvider, onSetReadingLanguage, vm,
                                currentVoiceId,
                                localProvider, costText, localLang
                            )
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = rc.primary),
                        modifier = Modifier.weight(1f)
                    ) { Text("OK", fontFamily = FontFamily.Serif) }
                }
            }
}

// Click handlers and content of the background generation dialog's provider button,
// provider menu, voice name button and language dropdown.

private fun openProviderDropdown(showProviderDropdown: MutableState<Boolean>) {
    showProviderDropdown.value = true
}

@Composable
private fun RowScope.ProviderButtonContent(rc: ReaderColors, localProvider: MutableState<TtsProvider>) {
    Text(
        text = localProvider.value.displayName,
        modifier = Modifier.weight(1f),
        color = rc.primary,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
        softWrap = false,
        maxLines = 1
    )
    Icon(
        imageVector = Icons.Filled.ArrowDropDown,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = rc.primary
    )
}

private fun closeProviderDropdown(showProviderDropdown: MutableState<Boolean>) {
    showProviderDropdown.value = false
}

@Composable
private fun ColumnScope.ProviderMenuItems(
    onSetTtsProvider: (TtsProvider) -> Unit,
    rc: ReaderColors,
    localProvider: MutableState<TtsProvider>,
    showProviderDropdown: MutableState<Boolean>,
    costText: MutableState<String>
) {
    val providers = listOf(
        TtsProvider.ELEVEN_LABS,
        TtsProvider.SPEECH_KIT,
        TtsProvider.LOCAL_DEVICE
    )
    for (entry in providers) {
        // Keyed by ordinal and callback; localProvider, the dropdown flag and costText are read at
        // click time.
        val onClick = remember(entry.ordinal, onSetTtsProvider) {
            {
                localProvider.value = entry
                onSetTtsProvider(entry)
                showProviderDropdown.value = false
                // LOCAL_DEVICE fills costText with a notice instead of an estimate; any other
                // choice clears it.
                costText.value =
                    if (entry == TtsProvider.LOCAL_DEVICE) "Озвучивание на устройстве не создаёт облачную фоновую генерацию." else ""
            }
        }
        // The selected provider is marked with a check mark.
        val trailingIcon: (@Composable () -> Unit)? =
            if (entry == localProvider.value) {
                {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = rc.primary
                    )
                }
            } else null
        DropdownMenuItem(
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = entry.displayName, color = rc.text, fontFamily = FontFamily.Serif)
                    Text(text = entry.description, color = rc.secondaryText, fontSize = 11.sp)
                }
            },
            onClick = onClick,
            trailingIcon = trailingIcon
        )
    }
}

private fun openVoicePicker(onVoicePickerRequest: () -> Unit) {
    onVoicePickerRequest()
}

@Composable
private fun RowScope.VoiceNameContent(currentVoiceName: String, rc: ReaderColors) {
    // Placeholder label when no voice name is set.
    val label =
        if (currentVoiceName.isEmpty())
            "Выберите голос"
        else currentVoiceName
    Text(
        text = label,
        modifier = Modifier.weight(1f),
        color = rc.text,
        fontFamily = FontFamily.Serif,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
    Icon(
        imageVector = Icons.Filled.ArrowDropDown,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = rc.secondaryText
    )
}

private fun openLangDropdown(showLangDropdown: MutableState<Boolean>) {
    showLangDropdown.value = true
}

@Composable
private fun RowScope.LanguageButtonContent(
    rc: ReaderColors,
    localLang: MutableState<ReadingLanguage>
) {
    val lang = selectedLanguage(localLang)
    Text(
        text = "${lang.flag}  ${lang.nameNative}",
        color = rc.text,
        fontFamily = FontFamily.Serif,
        modifier = Modifier.weight(1f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
    Icon(
        Icons.Filled.ArrowDropDown,
        null,
        modifier = Modifier.size(18.dp),
        tint = rc.secondaryText
    )
}

private fun closeLanguageDropdown(showLangDropdown: MutableState<Boolean>) {
    setShowLangDropdown(showLangDropdown, false)
}

@Composable
private fun ColumnScope.LanguageDropdownItems(
    availableLangs: List<ReadingLanguage>,
    rc: ReaderColors,
    localLang: MutableState<ReadingLanguage>,
    s: AppStrings,
    showLangDropdown: MutableState<Boolean>,
    costText: MutableState<String>
) {
    availableLangs.forEach { lang ->
        val isSelected = lang.code == selectedLanguage(localLang).code
        DropdownMenuItem(
            text = { LanguageItemContent(lang, s, isSelected, rc) },
            onClick = remember(lang) {
                { chooseLanguage(lang, localLang, showLangDropdown, costText) }
            },
            trailingIcon = if (isSelected) {
                { SelectedCheckIcon(rc) }
            } else {
                null
            }
        )
        // A divider follows every item, the last included.
        HorizontalDivider(thickness = 0.5.dp, color = rc.divider)
    }
}

@Composable
private fun LanguageItemContent(
    lang: ReadingLanguage,
    s: AppStrings,
    sel: Boolean,
    rc: ReaderColors
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(lang.flag, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        // The "original" entry uses the localized label instead of a native name.
        Text(
            text = if (lang.code == "original") s.originalLang else lang.nameNative,
            color = if (sel) rc.primary else rc.text,
            fontSize = 13.sp,
            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = FontFamily.Serif
        )
    }
}

// Selecting a language closes the dropdown and clears the previous cost estimate.
private fun chooseLanguage(
    lang: ReadingLanguage,
    localLang: MutableState<ReadingLanguage>,
    showLangDropdown: MutableState<Boolean>,
    costText: MutableState<String>
) {
    setSelectedLanguage(localLang, lang)
    setShowLangDropdown(showLangDropdown, false)
    setBackgroundGenerationDialogCostText(costText, "")
}

@Composable
private fun SelectedCheckIcon(rc: ReaderColors) {
    Icon(
        Icons.Filled.Check,
        null,
        modifier = Modifier.size(14.dp),
        tint = rc.primary
    )
}

// Content of the bookmarks bottom sheet: title row, clear-all button,
// empty notice and bookmark list.
@Composable
internal fun BookmarksSheetContent(
    bookmarks: List<Bookmark>,
    rc: ReaderColors,
    s: AppStrings,
    onBookmark: (Bookmark) -> Unit,
    onDelete: (Bookmark) -> Unit,
    onClearAll: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
            Text(s.bookmarks, fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f))
            if (bookmarks.isNotEmpty()) {
                IconButton(onClick = onClearAll) {
                    Icon(Icons.Filled.DeleteSweep, contentDescription = s.clearBookmarks,
                        tint = MaterialTheme.colorScheme.error)
                }
            }
        }
        if (bookmarks.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(s.noBookmarks, fontFamily = FontFamily.Serif,
                    color = MaterialTheme.colorScheme.outline)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Items are unkeyed, so they are tracked by position.
                itemsIndexed(bookmarks) { _, bm -> BookmarkItem(bm, rc, s, onBookmark, onDelete) }
            }
        }
    }
}

@Composable
private fun BookmarkItem(bm: Bookmark, rc: ReaderColors, s: AppStrings,
    onClick: (Bookmark) -> Unit, onDelete: (Bookmark) -> Unit) {
    // The whole row opens the bookmark; the close button deletes it.
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable { onClick(bm) }
            .padding(horizontal = 16.dp, vertical = 12.dp)) {
        Column(modifier = Modifier.weight(1f)) {
            Text(bm.preview, fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
            // Shows the one-based paragraph number, for example "¶ 12".
            Text("¶ ${bm.paragraphIndex + 1}", color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Serif)
        }
        IconButton(onClick = { onDelete(bm) }) {
            Icon(Icons.Filled.Close, contentDescription = s.menuDelete,
                Modifier.size(16.dp), MaterialTheme.colorScheme.outline)
        }
    }
}

// Book information bottom sheet: lays out the book's cover, title, author,
// series, language, size, path and annotation.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookInfoSheet(meta: BookMeta, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                s.bookInfo,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            // An empty cover string skips decoding.
            if (meta.coverBase64.isNotEmpty()) {
                val coverBitmap = remember(meta.coverBase64) {
                    // Catching Throwable covers bad Base64 and decode failures, errors such as
                    // running out of memory included; null skips the image.
                    try {
                        val coverBytes = Base64.decode(meta.coverBase64, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.size)
                    } catch (_: Throwable) { null }
                }
                if (coverBitmap != null) {
                    Image(
                        bitmap = coverBitmap.asImageBitmap(),
                        contentDescription = s.infoCover,
                        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.height(16.dp))
                }
            }
            InfoRow(s.infoTitle, meta.title)
            InfoRow(s.infoAuthor, meta.author)
            if (meta.series.isNotEmpty()) {
                // Example: series "X" with number "3" gives "X #3".
                InfoRow(s.infoSeries, meta.series + if (meta.seriesNumber.isNotEmpty()) " #${meta.seriesNumber}" else "")
            }
            if (meta.language.isNotEmpty()) InfoRow(s.infoLanguage, meta.language)
            // formatFileSize prints a dash for 0.
            InfoRow(s.infoSize, formatFileSize(meta.fileSize))
            InfoRow(s.infoPath, meta.filePath)
            if (meta.annotation.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(s.infoAnnotation, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline, fontFamily = FontFamily.Serif)
                Spacer(Modifier.height(4.dp))
                Text(meta.annotation, style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Serif)
            }
        }
    }
}

// Label/value row; nothing is shown when the value is empty.
@Composable
private fun InfoRow(label: String, value: String) {
    // Empty values hide the row, so title and author vanish when blank.
    if (value.isEmpty()) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text("$label: ", Modifier.width(80.dp),
            style      = MaterialTheme.typography.bodyMedium,
            color      = MaterialTheme.colorScheme.outline,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif)
        Text(value, Modifier.weight(1f),
            style  = MaterialTheme.typography.bodyMedium,
            fontFamily = FontFamily.Serif)
    }
}

private fun formatFileSize(bytes: Long): String = when {
    // Whole MB once the size reaches 1024 × 1024 bytes, else whole KB; for example 3 500 000 gives
    // 3 МБ, 900 000 gives 878 КБ and 500 gives 0 КБ.
    bytes == 0L -> "—"
    bytes / 1024 / 1024 > 0 -> "${bytes / 1024 / 1024} МБ"
    else -> "${bytes / 1024} КБ"
}

// ── Шторка содержания ─────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentsSheet(chapters: List<BookChapter>, rc: ReaderColors, onChapter: (BookChapter) -> Unit, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
            Text(s.contents, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif, modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            // With no chapters, the empty notice uses the noBookmarks string.
            if (chapters.isEmpty()) Text(s.noBookmarks, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline)
            else LazyColumn(Modifier.fillMaxWidth()) {
                // Items are unkeyed; a divider follows each chapter row.
                itemsIndexed(chapters) { _, ch ->
                    Row(Modifier.fillMaxWidth().clickable { onChapter(ch) }.padding(horizontal = 24.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Chapters are one flat level, all drawn in onSurface; long titles are cut
                        // at two lines.
                        Text(ch.title, Modifier.weight(1f),
                            style      = MaterialTheme.typography.bodyMedium,
                            fontFamily = FontFamily.Serif,
                            color      = MaterialTheme.colorScheme.onSurface,
                            maxLines   = 2)
                    }
                    // A divider below every chapter.
                    HorizontalDivider(Modifier.padding(horizontal = 24.dp),
                        color = rc.divider)
                }
            }
        }
    }
}
