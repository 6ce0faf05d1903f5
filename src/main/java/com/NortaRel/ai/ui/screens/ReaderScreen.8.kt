package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

// Helpers that add a bookmark from a long press, start narration from the long-pressed
// paragraph, reset the long-press state, and build the animated top bar surface.

fun addBookmarkIfAbsent(firstParaIndex: Int, firstPara: String, bookmarks: SnapshotStateList<Bookmark>, bmPrefs: SharedPreferences, longPressedParaIndex: MutableIntState, showBookmarkToast: MutableState<Boolean>) {
    // A 60-character paragraph becomes its first 50 characters, with trailing spaces trimmed, plus
    // "…". A 30-character one is kept whole, but trailing spaces are still trimmed.
    val preview = firstPara.take(50).trimEnd() + if (firstPara.length > 50) "…" else ""
    // A paragraph already bookmarked is not added again and shows no toast. The long-press state
    // is cleared either way.
    if (bookmarks.none { it.paragraphIndex == firstParaIndex }) {
        bookmarks.add(Bookmark(firstParaIndex, preview))
        saveBookmarks(bookmarks, bmPrefs)
        setShowBookmarkToast(showBookmarkToast, true)
    }
    setLongPressedParaIndex(longPressedParaIndex, -1)
}

fun startNarrationFromLongPress(firstParaIndex: Int, allPages: List<Pair<Int, AnnotatedString>>, pagerState: PagerState, vm: ReaderViewModel, longPressedParaIndex: MutableIntState, longPressedReadFromIndex: MutableIntState, pendingNarrationPage: MutableIntState) {
    setLongPressedParaIndex(longPressedParaIndex, -1)
    // Narration starts at the later of the chosen read-from paragraph and the page's first
    // paragraph, so a read-from index of -1 or an earlier one falls back to firstParaIndex.
    val targetParaIdx = maxOf(getLongPressedReadFromIndex(longPressedReadFromIndex), firstParaIndex)
    // Last page whose first paragraph is valid and not past the start paragraph
    val destPage = allPages.indexOfLast { (fi, _) -> fi >= 0 && fi <= targetParaIdx }.takeIf { it >= 0 } ?: pagerState.currentPage
    // If no page qualifies, for example when every first index is -1, the current page is kept.
    setPendingNarrationPage(pendingNarrationPage, destPage)
    vm.startNarration(targetParaIdx)
}

fun regenerateLongPressedParagraph(longPressedParaIndex: MutableIntState, vm: ReaderViewModel) {
    // The index must be read before it is cleared, or -1 would be passed instead.
    vm.regenerateParagraph(getLongPressedParaIndex(longPressedParaIndex))
    setLongPressedParaIndex(longPressedParaIndex, -1)
}

fun clearLongPressedParagraph(longPressedParaIndex: MutableIntState) {
    setLongPressedParaIndex(longPressedParaIndex, -1)
}

/**
 * A negative full height places the bar wholly above its slot, so it slides in from the top.
 */
fun topBarEnterOffset(fullHeight: Int): Int = -fullHeight

fun topBarExitOffset(fullHeight: Int): Int = -fullHeight

@Composable
private fun AnimatedVisibilityScope.topBarAnimatedContent(rc: ReaderColors, onBack: () -> Unit, s: AppStrings, bookTitle: State<String>, readerFont: MutableState<String>, bookMeta: State<BookMeta>, showBookmarks: MutableState<Boolean>, showTopBar: MutableState<Boolean>, showContents: MutableState<Boolean>, showSettings: MutableState<Boolean>, showBookInfo: MutableState<Boolean>, vm: ReaderViewModel, fontSize: State<Float>, brightness: MutableFloatState, onThemeChange: (ReaderTheme) -> Unit, readerTheme: ReaderTheme, listState: LazyListState, readingMode: MutableState<String>, currentPageFirstPara: MutableIntState, syncParaIndex: MutableState<Int?>) {
    Surface(modifier = Modifier.fillMaxWidth(), color = rc.topBar, shadowElevation = 4.dp) {
        topBarContent(onBack, s, rc, bookTitle, readerFont, bookMeta, showBookmarks, showTopBar, showContents, showSettings, showBookInfo, vm, fontSize, brightness, onThemeChange, readerTheme, listState, readingMode, currentPageFirstPara, syncParaIndex)
    }
}
