/*
 * Builds the long-press popup's action list and wires each action to a helper that receives the
 * shared state holders. Bookmarking uses the page's first paragraph. Narrating and regenerating
 * use the pressed paragraph. The cache flag and size are looked up for the pressed index on each
 * recomposition, while the action lambdas read the state only when tapped.
 */
package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

/**
 * Actions of the long-press popup on a page: bookmark the page's first paragraph, narrate from the
 * pressed paragraph, regenerate the pressed paragraph's audio.
 */
@Composable
internal fun readerParagraphContent(
    firstParaIndex: Int,
    bmPrefs: SharedPreferences,
    rc: ReaderColors,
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
    // Read once per composition for the cache queries below. onRegenerate and onLongPress are
    // handed the state holder itself instead.
    val pressed = getLongPressedParaIndex(longPressedParaIndex)
    // getOrElse passes an empty string as the bookmark text when firstParaIndex is outside
    // displayParagraphs, rather than throwing.
    ParagraphActionsList(
        onBookmark = {
            addBookmarkIfAbsent(firstParaIndex, displayParagraphs.value.getOrElse(firstParaIndex) { "" },
                bookmarks, bmPrefs, longPressedParaIndex, showBookmarkToast)
        },
        rc = rc,
        onReadFrom = {
            startNarrationFromLongPress(firstParaIndex, allPages, pagerState, vm,
                longPressedParaIndex, longPressedReadFromIndex, pendingNarrationPage)
        },
        hasCachedAudio = vm.hasCachedAudio(pressed),
        onRegenerate = { regenerateLongPressedParagraph(longPressedParaIndex, vm) },
        onLongPress = { clearLongPressedParagraph(longPressedParaIndex) },
        s = s,
        cachedKb = vm.cachedAudioSize(pressed)
    )
}
