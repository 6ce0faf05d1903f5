package com.NortaRel.ai.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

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
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { topBarBackIcon(s, rc) }
            // weight(1f) gives the title column whatever width the back button and four action
            // icons leave. maxLines = 1 keeps the bar one line tall.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The title uses the reader's chosen font family, so changing the font also
                // changes the bar.
                Text(bookTitleOf(bookTitle), color = rc.text, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold, fontFamily = readerFontOf(readerFont).family,
                    maxLines = 1)
                // With no metadata or no author, only the title is shown.
                bookMetaOf(bookMeta)?.author?.let {
                    Text(it, color = rc.secondaryText, fontSize = 12.sp, maxLines = 1)
                }
            }
            // Each remember has no keys, so each lambda keeps the state holders from the first
            // composition. Callers must pass the same holders every time. The lambdas stay stable
            // across recompositions.
            IconButton(onClick = remember {
                { toggleBookmarksAction(showBookmarks, showTopBar) }
            }) { topBarBookmarkIcon(s, rc) }
            IconButton(onClick = remember {
                { toggleContentsAction(showContents, showTopBar) }
            }) { topBarContentsIcon(s, rc) }
            // Unlike the other toggles, this one does not touch showTopBar. The settings panel is
            // drawn inside this column, below the row.
            IconButton(onClick = remember {
                { toggleSettingsAction(showSettings) }
            }) { topBarSettingsIcon(s, rc) }
            IconButton(onClick = remember {
                { toggleBookInfoAction(showBookInfo, showTopBar) }
            }) { topBarInfoIcon(s, rc) }
        }

        AnimatedVisibility(visible = showSettingsOf(showSettings)) {
            // The AnimatedVisibilityScope is handed on as the first argument.
            animatedSettingsPanel(this, rc, s, vm, readerFont, fontSize,
                brightness, onThemeChange, readerTheme, listState, readingMode,
                currentPageFirstPara, syncParaIndex)
        }
    }
}
