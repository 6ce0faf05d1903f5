package com.NortaRel.ai.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.ui.theme.BookColors
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

// This excerpt holds the small UI helpers used by the reader's content:
// font size and brightness updates, theme, font and reading-mode choices,
// orientation changes and the icon and label builders. It uses these members
// declared elsewhere in the class:
//   private fun setReaderFont(readerFont: MutableState<ReaderFont>, font: ReaderFont)
//   fun getReadingMode(readingMode: MutableState<ReadingMode>): ReadingMode
//   private fun setReadingMode(readingMode: MutableState<ReadingMode>, mode: ReadingMode)
//   private fun setBrightness(brightness: MutableFloatState, f: Float)
//   private fun setSyncParaIndex(syncParaIndex: MutableState<Int>, i: Int)
//   private fun getCurrentPageFirstPara(currentPageFirstPara: MutableIntState): Int

@Composable
private fun PlainLabel(rc: ReaderColors, label: String) {
    Text(label, Modifier.padding(vertical = 8.dp), color = rc.text, fontSize = 13.sp,
        textAlign = TextAlign.Center)
}

@Composable
private fun FontOption(font: ReaderFont, rc: ReaderColors) {
    // Each label is drawn in its own font family so it previews that font.
    Text(font.label, Modifier.padding(vertical = 6.dp), color = rc.text,
        fontFamily = font.family, fontSize = 11.sp, textAlign = TextAlign.Center)
}

@Composable
private fun ThemeOption(theme: ReaderTheme, label: String) {
    // Each option uses its own theme's text colour rather than the current reader colours, so it
    // previews that theme. The when must list every ReaderTheme value.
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
    // fillMaxWidth before wrapContentWidth centres the 22dp icon in the full row width while
    // keeping the icon itself at 22dp.
    Icon(icon, null, Modifier.fillMaxWidth().padding(vertical = 8.dp).wrapContentWidth(Alignment.CenterHorizontally).size(22.dp),
        tint = if (isSelected) rc.primary else rc.secondaryText)
}

// ── Helpers ────────────────────────────────────────────────────────────────

private fun setOrientation(activity: Activity?, orientation: Int) {
    // A null activity makes this a no-op; the value is one of the Android requested-orientation
    // constants.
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
    // Choosing the mode already in use returns early, so the saved paragraph index is not
    // overwritten.
    if (mode != getReadingMode(readingMode)) {
        // Remember the paragraph being read so the new mode opens at the same place.
        setSyncParaIndex(
            syncParaIndex,
            if (getReadingMode(readingMode) == ReadingMode.SCROLL) listState.firstVisibleItemIndex
            else getCurrentPageFirstPara(currentPageFirstPara)
        )
        // This runs only after the index is saved, because the index is picked by the mode being
        // left.
        setReadingMode(readingMode, mode)
    }
}

private fun slideInOffset(offset: Int): Int = offset

private fun slideOutOffset(offset: Int): Int = offset
