package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.edit

import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.data.repository.PlaybackState
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel
import org.json.JSONArray
import org.json.JSONObject

// No-op callbacks used as defaults.
@Suppress("unused")
private fun ignoreFloat(@Suppress("UNUSED_PARAMETER") v: Float) = Unit

@Suppress("unused")
private fun ignoreAction() = Unit

@Suppress("unused")
private fun ignoreOtherAction() = Unit

/**
 * Thin read and write wrappers over Compose state. A read in a composable subscribes it to changes
 * of that value.
 */
private val State<Boolean>.readIsLoading: Boolean get() = value
private val State<String>.readError: String get() = value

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

private val MutableState<ReadingMode>.readReadingMode: ReadingMode get() = value
private fun MutableState<ReadingMode>.writeReadingMode(mode: ReadingMode) { value = mode }

private fun saveBookmarks(bookmarks: SnapshotStateList<Bookmark>, bmPrefs: SharedPreferences?) {
    // Each bookmark becomes {"idx": paragraphIndex, "preview": preview}, in list order, so the
    // stored order matches the on-screen order.
    val arr = JSONArray()
    bookmarks.forEach { bm ->
        arr.put(JSONObject().apply {
            put("idx", bm.paragraphIndex)
            put("preview", bm.preview)
        })
    }
    // Throws if bmPrefs is null, so callers must supply it. The whole list is rewritten under
    // "list" on every call, and an empty list stores "[]".
    bmPrefs!!.edit { putString("list", arr.toString()) }
}

private val MutableState<Boolean>.readShowTopBar: Boolean get() = value
private fun MutableState<Boolean>.writeShowTopBar(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowPlayer: Boolean get() = value
private fun MutableState<Boolean>.writeShowPlayer(show: Boolean) { value = show }
private val MutableState<Boolean>.readShowSettings: Boolean get() = value
private fun MutableState<Boolean>.writeShowSettings(show: Boolean) { value = show }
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

private fun togglePanels(
    onHideUI: () -> Unit, onShowUI: () -> Unit,
    myShowTopBar: MutableState<Boolean>, myShowPlayer: MutableState<Boolean>, myShowSettings: MutableState<Boolean>,
) {
    // The panels count as visible if either bar is showing, so a tap after only one bar appeared
    // hides both rather than showing them.
    val panelsVisible = myShowTopBar.value || myShowPlayer.value
    if (panelsVisible) {
        myShowTopBar.value = false
        myShowPlayer.value = false
        // Hiding also closes settings so it cannot stay open without its bars. Showing leaves
        // settings closed, so it must be reopened on its own.
        myShowSettings.value = false
        onHideUI()
    } else {
        myShowTopBar.value = true
        myShowPlayer.value = true
        onShowUI()
    }
}

private val MutableState<NarrationStatus>.readPrevStatus: NarrationStatus get() = value
private fun MutableState<NarrationStatus>.writePrevStatus(status: NarrationStatus) { value = status }

/**
 * Never below 1. A document reporting 0 pages yields 1, so this can be used as a divisor or a
 * range bound without special-casing empty documents.
 */
internal inline val State<Int>.atLeastOnePage: Int get() = readPageCount.coerceAtLeast(1)

private val MutableState<Boolean>.readPositionRestored: Boolean get() = value
private fun MutableState<Boolean>.writePositionRestored(restored: Boolean) { value = restored }

/**
 * One horizontal pager page. A tap toggles the panels and a long press records the page index.
 */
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
    // Rebuilt only when the system-UI callbacks change. The panel state holders are captured from
    // the call that created the lambda.
    val toggle = remember(onHideSystemUI, onShowSystemUI) { { togglePanels(onHideSystemUI, onShowSystemUI, showTopBar, showPlayer, showSettings) } }
    // Created once per item and never rebuilt, so it keeps writing to the longPressedPage holder
    // passed the first time.
    val onLp = remember { { page: Int -> longPressedPage.writeLongPressedPage(page) } }
    PdfPageView(vm, index, Modifier.fillMaxSize().padding(horizontal = 0.dp, vertical = 8.dp).pdfTapGestures(index, toggle, onLp))
}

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
    // Keyed by page index, so keys are unique (0 until count) and each page keeps its item state
    // across recompositions. Reading the count here makes the list rebuild when the page count
    // changes.
    items(pageCount.readPageCount, key = { it }) { index: Int ->
        pdfReaderItemContent(vm, rc, onHideSystemUI, onShowSystemUI, pageCount, showTopBar, showPlayer, showSettings, longPressedPage, index)
    }
}
