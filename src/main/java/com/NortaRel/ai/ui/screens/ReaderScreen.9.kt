package com.NortaRel.ai.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

/**
 * The AutoMirrored icon flips in right-to-left layouts. The string from s is the content
 * description that accessibility services read out.
 */
@Composable
private fun ReaderBackIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back, tint = rc.primary)
}

/**
 * Opening the bookmarks panel also hides the top bar, so the two are not shown together.
 * openContents and openBookInfo follow the same rule.
 */
private fun openBookmarks(showBookmarks: MutableState<Boolean>, showTopBar: MutableState<Boolean>) {
    setShowBookmarks(showBookmarks, true)
    setShowTopBar(showTopBar, false)
}

@Composable
private fun BookmarksIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.Filled.Bookmarks, s.bookmarks, tint = rc.primary)
}

private fun openContents(showContents: MutableState<Boolean>, showTopBar: MutableState<Boolean>) {
    setShowContents(showContents, true)
    setShowTopBar(showTopBar, false)
}

@Composable
private fun ContentsIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.AutoMirrored.Filled.List, s.contents, tint = rc.primary)
}

/**
 * Unlike the other actions, this flips the current value and leaves the top bar as it is, so a
 * second tap closes the settings again.
 */
private fun toggleSettings(showSettings: MutableState<Boolean>) {
    setShowSettings(showSettings, !getShowSettings(showSettings))
}

@Composable
private fun SettingsIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.Filled.Settings, s.readerSettings, tint = rc.primary)
}

private fun openBookInfo(showBookInfo: MutableState<Boolean>, showTopBar: MutableState<Boolean>) {
    setShowBookInfo(showBookInfo, true)
    setShowTopBar(showTopBar, false)
}

@Composable
private fun InfoIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.Filled.Info, s.info, tint = rc.primary)
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called from inside
 * AnimatedVisibility content. Every other argument is passed on unchanged to ReaderContentBody.
 */
@Composable
private fun AnimatedVisibilityScope.ReaderSurface(rc: ReaderColors, s: AppStrings, vm: ReaderViewModel, readerFont: MutableState<String>, fontSize: State<Float>, brightness: MutableFloatState, onThemeChange: (ReaderTheme) -> Unit, readerTheme: ReaderTheme, listState: LazyListState, readingMode: MutableState<Boolean>, currentPageFirstPara: MutableIntState, syncParaIndex: MutableState<Int>) {
    Surface(color = rc.surface) {
        ReaderContentBody(s, rc, vm, readerFont, fontSize, brightness, onThemeChange, readerTheme, listState, readingMode, currentPageFirstPara, syncParaIndex)
    }
}
