package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ReaderContent(
    bookId: String,
    onBack:              () -> Unit,
    onGoToAuth:          () -> Unit = {},
    onToggleSystemUI:    () -> Unit = {},
    onShowSystemUI:      () -> Unit = {},
    onHideSystemUI:      () -> Unit = {},
    onSetOrientation:    (String) -> Unit = {},
    vm: ReaderViewModel = viewModel(
        // Явно передаём bookId через ключ, чтобы при смене книги ViewModel пересоздалась
        key = "reader_$bookId",
        factory = ReaderViewModel.factory(bookId)
    ),
    authRepository: AuthRepository
) {
    val context    = LocalContext.current
    val uiState    by vm.uiState.collectAsState()
    val rc         = LocalReaderColors.current
    val isDark     = isDarkTheme(vm.readerConfig.readerTheme)
    val isLoggedIn = authRepository.hasJwt() || authRepository.isAuthenticated

    val readerPrefs = remember {
        yyx.NortaRel.SetskoApp
            .getEncryptedPrefs(yyx.NortaRel.SetskoApp.instance,
                yyx.NortaRel.SetskoApp.PREF_READER)
    }
    var keepScreenOn by remember { mutableStateOf(readerPrefs.getBoolean("keep_screen_on", true)) }
    // The flag is applied for each new value. onDispose clears it first, so leaving the screen
    // always turns keep-screen-on off.
    DisposableEffect(keepScreenOn) {
        setKeepScreenOn(keepScreenOn)
        onDispose { setKeepScreenOn(false) }
    }
    DisposableEffect(vm.readerConfig.screenOrientation) {
        onSetOrientation(vm.readerConfig.screenOrientation)
        onDispose { }
    }

    val fontSize   by remember { derivedStateOf { vm.readerConfig.fontSize } }
    var readerFont by remember { mutableStateOf(vm.readerConfig.fontFamily) }

    val bmPrefs = remember {
        yyx.NortaRel.SetskoApp
            .getEncryptedPrefs(yyx.NortaRel.SetskoApp.instance,
                yyx.NortaRel.SetskoApp.PREF_BOOKMARKS)
    }

    var showTopBar          by remember { mutableStateOf(false) }
    var showSettings        by remember { mutableStateOf(false) }
    var showPlayer          by remember { mutableStateOf(false) }
    var autoHideJob         by remember { mutableStateOf<Job?>(null) }
    val scope               = rememberCoroutineScope()
    val displayParagraphs   by remember { derivedStateOf { uiState.displayParagraphs } }

    val currentParaIndex    by remember { derivedStateOf { uiState.currentParagraphIndex } }
    val narrationStatus     by remember { derivedStateOf { uiState.narrationStatus } }
    var longPressedParaIndex by remember { mutableIntStateOf(-1) }

    var prevNarrationStatus by remember {
        mutableStateOf<NarrationStatus>(NarrationStatus.IDLE)
    }
    // SideEffect runs only after a composition commits. So prevNarrationStatus holds the status
    // from the last applied composition.
    SideEffect {
        prevNarrationStatus = narrationStatus
    }

    // loginRequired — управляет видимостью диалога AuthRequired
    var showAuthRequiredDialog by remember { mutableStateOf(false) }
    LaunchedEffect(uiState.loginRequired) {
        if (uiState.loginRequired) {
            showAuthRequiredDialog = true
            // Clearing the flag in the view model lets a later loginRequired trigger this effect
            // again.
            vm.dismissLoginRequired()
            mutablePendingLoginRequired().value = true
        }
    }
    // Через 500мс убираем флаг pendingLoginRequired в любом случае
    LaunchedEffect(showAuthRequiredDialog) {
        if (showAuthRequiredDialog) {
            kotlinx.coroutines.delay(500)
            // The pending flag is cleared 500 ms after the dialog is shown, whatever the user
            // does.
            mutablePendingLoginRequired().value = false
        }
    }

    // Если после pull-to-refresh пришёл loginRequired — тоже показываем диалог авторизации.
    // Проверяем момент, когда isRefreshing стал false и при этом установлен loginRequired.
    LaunchedEffect(uiState.isRefreshing) {
        // Covers a loginRequired that arrives while a refresh is running. It is handled once
        // isRefreshing turns false.
        if (!uiState.isRefreshing && uiState.loginRequired) {
            showAuthRequiredDialog = true
            vm.dismissLoginRequired()
        }
    }

    val bookmarks  = mutableStateListOf<Bookmark>().also { list ->
        LaunchedEffect(bookId) {
            // A missing key leaves the list untouched. Entries are split on "|" and fields on "~".
            // An entry with fewer than four fields is dropped, and unparseable numbers become 0.
            val raw = bmPrefs.getString("bm_$bookId", null) ?: return@LaunchedEffect
            list.clear()
            list.addAll(raw.split("|").mapNotNull { entry ->
                val p = entry.split("~"); if (p.size >= 4) Bookmark(p[0], p[1].toFloatOrNull() ?: 0f, p[2], p[3].toLongOrNull() ?: 0L) else null
            })
        }
    }

    fun saveBookmarks() {
        // Must write the same "|" and "~" layout and field order that the loader parses.
        val raw = bookmarks.joinToString("|") { bm -> "${bm.id}~${bm.readingPercent}~${bm.label}~${bm.timestamp}" }
        bmPrefs.edit().putString("bm_$bookId", raw).apply()
    }

    fun showBars() {
        showTopBar = true; showPlayer = false; showSettings = false; onShowSystemUI()
        // Cancelling the previous timer keeps a single auto-hide countdown, restarted from 5 s on
        // every call.
        autoHideJob?.cancel()
        autoHideJob = scope.launch { kotlinx.coroutines.delay(5_000); showTopBar = false; showSettings = false; onHideSystemUI() }
    }

    fun showTopOnly() {
        showTopBar = true; showPlayer = false; showSettings = false; onShowSystemUI()
        autoHideJob?.cancel()
        autoHideJob = scope.launch { kotlinx.coroutines.delay(5_000); showTopBar = false; showSettings = false; onHideSystemUI() }
    }

    fun showPlayerOnly() {
        showPlayer = true; showTopBar = false; showSettings = false; onShowSystemUI()
        autoHideJob?.cancel()
        // This timer hides only the player, since the other bars were already closed above.
        autoHideJob = scope.launch { kotlinx.coroutines.delay(5_000); showPlayer = false; onHideSystemUI() }
    }

    fun hideBars() {
        autoHideJob?.cancel(); showTopBar = false; showSettings = false; showPlayer = false; onHideSystemUI()
    }

    // Тап по экрану: верхняя треть — верхняя панель, нижняя — плеер, середина — обе панели
    val handleBarZone: (Float, Float) -> Unit = remember {
        { offsetY: Float, screenH: Float ->
            val zone = ((offsetY / screenH) * 3f).toInt().coerceIn(0, 2)
            // Zone is offsetY / screenH * 3, truncated and clamped to 0..2. For example, 700 of
            // 1200 gives 1.75, which is zone 1 (middle). A tap exactly at the bottom edge gives 3,
            // which is clamped to 2.
            when {
                // While any bar is visible, a tap anywhere hides them all and ignores the zone.
                showTopBar || showPlayer -> hideBars()
                zone == 0 -> showTopOnly()
                zone == 2 -> showPlayerOnly()
                else      -> showBars()
            }
        }
    }

    val totalParagraphs = displayParagraphs.size

    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    val readingPercent by remember {
        derivedStateOf {
            // With zero or one paragraph the divisor would be zero or meaningless, so the value is
            // pinned to 0. Otherwise index 25 of 101 paragraphs gives 25 / 100 = 0.25.
            if (totalParagraphs <= 1) 0f
            else listState.firstVisibleItemIndex.toFloat() / (totalParagraphs - 1).toFloat()
        }
    }
    var effectiveSettings by remember { mutableStateOf(vm.readerConfig.displaySettings) }
    var effectiveTts      by remember { mutableStateOf(vm.readerConfig.ttsSettings) }

    val currentParaIndex2    = remember { derivedStateOf { uiState.currentParagraphIndex } }
    // 72 dp of extra bottom space is reserved only when narration is enabled.
    val bottomContentPadding = 8.dp + if (vm.narrationEnabled) 72.dp else 0.dp
    val navigateToParagraph by remember { derivedStateOf { uiState.navigateToParagraphIndex } }

    // prevLayoutMode — для сохранения позиции при переключении рядов ↔ плотно
    var prevLayoutMode by remember { mutableStateOf<String?>(null) }

    // pageNavTarget — цель постраничной навигации

    var pageNavTarget by remember { mutableIntStateOf(-1) }

    // загружаем цель отдельно без derivedStateOf
    var pageNavPendingState = pageNavTarget

    // вычисляем pageSize — единое значение для всех блоков
    val pageSize = ((listState.layoutInfo.viewportSize.height.toFloat() - 2 * with(LocalDensity.current){ bottomContentPadding.toPx() }) /
            with(LocalDensity.current) { (effectiveSettings.fontSize.sp.toPx() * 1.12f) }).toInt().coerceAtLeast(1)

// Загружаем целевой индекс при смене книги или позиции
    LaunchedEffect(bookId, uiState.currentParagraphIndex) {
        // The pageNavTarget < 0 check means the target is set only once. Later changes to the
        // current paragraph do not move an existing page target.
        if (vm.readerConfig.paginationMode == "pages" && pageNavTarget < 0) {
            val savedIdx = vm.readerConfig.savedReadPosition
            if (savedIdx > 0) {
                // Rounds the saved paragraph index down to the first paragraph of its page. For
                // example, savedIdx 57 with pageSize 20 gives 40.
                pageNavTarget = (savedIdx / pageSize) * pageSize
            } else {
                pageNavTarget = listState.firstVisibleItemIndex
            }
        }
    }

// Применяем восстановленную позицию когда данные готовы
    LaunchedEffect(pageNavTarget, displayParagraphs.size) {
        if (vm.readerConfig.paginationMode == "pages" &&
            pageNavTarget >= 0 &&
            displayParagraphs.isNotEmpty()
        ) {
            // Waits for paragraphs to exist, so the scroll is retried when the list size changes.
            listState.scrollToItem(pageNavTarget)
        }
    }

    RegisterReaderSliderSink { pct ->
        val totalP = displayParagraphs.size
        // With one paragraph or none there is nothing to map the slider onto.
        if (totalP <= 1) return@RegisterReaderSliderSink
        // Maps slider fraction to a paragraph index. For example, 0.5 with 101 paragraphs gives
        // 50. The value is clamped so it is never negative.
        val target = (pct * (totalP - 1)).roundToInt().coerceAtLeast(0)
        vm.recordReadPosition(target)
        if (vm.readerConfig.paginationMode == "pages") {
            val page = target / pageSize
            pageNavTarget = page * pageSize
        } else {
            scope.launch { listState.scrollToItem(target) }
        }
    }

    val storedBottomFraction = remember(bookId) { derivedStateOf<Float?> { vm.storedBottomFraction } }

    LaunchedEffect(listState.isScrollInProgress, readingPercent) {
        if (!listState.isScrollInProgress && readingPercent > 0f) {
            // Converts the fraction back to an index. For example, 0.25 with 101 paragraphs gives
            // 0.25 * 100 = 25.
            var savedIndex = (readingPercent * (totalParagraphs - 1)).roundToInt()

            val fraction = storedBottomFraction.value
            val layout = listState.layoutInfo
            val viewH = layout.viewportEndOffset.toFloat() - layout.viewportStartOffset.toFloat()
            if (fraction != null && viewH > 0 && layout.visibleItemsInfo.isNotEmpty() && savedIndex > 0) {
                val topItem = layout.visibleItemsInfo.firstOrNull { it.index == savedIndex }
                    ?: layout.visibleItemsInfo.minBy { it.index }
                // Places the anchor paragraph so that the stored bottom fraction of the viewport
                // lines up. For example, viewH 1000, fraction 0.8 and offset 0 give delta 1000 -
                // 800 = 200.
                val visibleBottom = (topItem.offset + viewH).toInt()
                val targetBottom = (viewH * fraction).toInt()
                val delta = visibleBottom - targetBottom
                listState.scrollToItem(savedIndex, delta)
            } else {
                listState.scrollToItem(savedIndex)
            }

            // Keeps this run alive for 300 ms. A change of either key in that time cancels it and
            // starts a new one.
            kotlinx.coroutines.delay(300)
        }
    }

    // В paginationMode=scroll — отслеживаем позицию скролла
    val scrollReadingIndex by remember {
        // Yields -1 in pages mode so the effect below does not record scroll positions.
        derivedStateOf { if (vm.readerConfig.paginationMode == "scroll") listState.firstVisibleItemIndex else -1 }
    }

    LaunchedEffect(scrollReadingIndex) {
        if (vm.readerConfig.paginationMode == "scroll" && scrollReadingIndex >= 0) {
            vm.onReadingPositionChanged(scrollReadingIndex)
            vm.recordReadPosition(scrollReadingIndex)
        }
    }

    val pullState = rememberPullToRefreshState()

    LaunchedEffect(listState.canScrollForward) {
        // The end of the list is reached when it cannot scroll forward. An empty or refreshing
        // list does not count as finished.
        if (!listState.canScrollForward && uiState.displayParagraphs.isNotEmpty() && !uiState.isRefreshing) {
            vm.markBookCompleted()
        }
    }

    // Прыжок при переключении mode
    LaunchedEffect(vm.readerConfig.paginationMode) {
        // Switching to scroll mode jumps to the first paragraph of the last page target.
        if (vm.readerConfig.paginationMode == "scroll" && pageNavTarget >= 0) {
            listState.scrollToItem(pageNavTarget)
        }
    }

    // Разрешаем поворот в этом composable, восстанавливаем при уходе
    LaunchedEffect(Unit) {
        // An empty orientation is passed on entry. On leaving, the orientation is set back to
        // "portrait".
        onSetOrientation("")
    }
    DisposableEffect(Unit) {
        onDispose { onSetOrientation("portrait") }
    }

    // Таймер сна из настроек читалки
    var sleepTimerMin by remember { mutableStateOf(vm.readerConfig.readerSleepTimerMinutes) }
    // Текущая минута из системного времени для проверки времени начала сна
    var currentMinuteOfDay by remember { mutableStateOf((System.currentTimeMillis() / 60000).toInt() % 1440) }
    LaunchedEffect(Unit) {
        vm.loadBookSettingsFromServer(bookId)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(bottom = bottomContentPadding),
            modifier = Modifier.fillMaxSize()
        ) {
            itemsIndexed(displayParagraphs) { index, paragraph ->
                val isCurrent = index == currentParaIndex && narrationStatus != NarrationStatus.IDLE
                Text(
                    text = paragraph,
                    fontSize = fontSize.sp,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = { if (showTopBar || showPlayer) hideBars() else showBars() },
                            onLongClick = { longPressedParaIndex = index }
                        )
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }
        }
    }

}
