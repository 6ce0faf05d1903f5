package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

// Clears the long-pressed paragraph selection.
fun resetLongPressedParaIndex(longPressedParaIndex: MutableIntState) {
    // -1 is the cleared value. It lies outside the range of list indices, so it can never match a
    // real paragraph.
    setLongPressedParaIndex(longPressedParaIndex, -1)
}

// Rounded player-colored surface that hosts the paragraph action content.
@Composable
fun readerParagraphSurface(
    rc: ReaderColors,
    firstParaIndex: Int,
    bmPrefs: SharedPreferences,
    allPages: List<List<String>>,
    pagerState: PagerState,
    vm: ReaderViewModel,
    displayParagraphs: State<List<String>>,
    bookmarks: SnapshotStateList<BookmarkEntry>,
    showBookmarkToast: MutableState<String?>,
    longPressedParaIndex: MutableIntState,
    s: AppStrings,
    longPressedReadFromIndex: MutableIntState,
    pendingNarrationPage: MutableIntState
) {
    // The surface takes the player background color, so the paragraph actions match the player
    // controls.
    val shape = RoundedCornerShape(12.dp)
    val baseColor = rc.playerBg

    Surface(
        modifier = Modifier.padding(8.dp),
        shape = shape,
        color = baseColor,
        shadowElevation = 8.dp
    ) {
        // The state holders are passed on unchanged. Writes made by the content, such as toasts,
        // bookmarks and selection resets, land in the caller's state and recompose the screen.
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
