package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessHigh
import androidx.compose.material.icons.filled.BrightnessLow
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.StayCurrentLandscape
import androidx.compose.material.icons.filled.StayCurrentPortrait
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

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
    // The panel is capped at 60% of the screen height and scrolls past that. For example, an 800dp
    // screen gives a 480dp cap.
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
            // The two glyphs, drawn small and large in the current font, mark the ends of the size
            // slider.
            Text("А", color = readerColors.secondaryText, fontSize = 13.sp, fontFamily = readerFont.value.family)
            // Seven intermediate stops split 12..28 into eight 2sp intervals, so the size snaps to
            // 12, 14, … 28. The value goes through the view model rather than into local state.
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
        Text(strings.highlight, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(2.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.BrightnessLow, contentDescription = null, modifier = Modifier.size(16.dp), tint = readerColors.secondaryText)
            // This slider is continuous over 0..1 and writes the shared state directly, without
            // the view model.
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
            // The order of this list sets the order of the tiles.
            listOf(
                ReaderTheme.SEPIA to strings.themeSepia,
                ReaderTheme.WHITE to strings.themeWhite,
                ReaderTheme.NIGHT to strings.themeNight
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
                        // Night text is used only on the night swatch. Sepia text is used on both
                        // the sepia and white swatches.
                        Text(label, color = if (theme == ReaderTheme.NIGHT) com.NortaRel.ai.ui.theme.BookColors.nightText else com.NortaRel.ai.ui.theme.BookColors.sepiaText,
                            fontSize = 10.sp)
                    }
                }
            }
        }

        // ── Шрифт ───────────────────────────────────────────
        Spacer(Modifier.height(8.dp))
        Text(strings.font, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // There is one equal-weight tile per ReaderFont entry, so adding fonts narrows every
            // tile.
            ReaderFont.entries.forEach { font ->
                val isSelected = readerFont.value == font
                // The choice is written straight to the shared font state. Each label is drawn in
                // its own family as a preview.
                Surface(
                    modifier = Modifier.weight(1f).clickable { readerFont.value = font }
                        .border(if (isSelected) 2.dp else 0.dp, readerColors.primary, RoundedCornerShape(6.dp)),
                    shape = RoundedCornerShape(6.dp),
                    color = if (isSelected) readerColors.primary.copy(alpha = 0.1f) else readerColors.surface
                ) {
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(vertical = 7.dp)) {
                        Text(font.label, fontFamily = font.family, fontSize = 11.sp,
                            color = readerColors.primaryText)
                    }
                }
            }
        }

        // ── Режим чтения ────────────────────────────────────
        Spacer(Modifier.height(8.dp))
        Text(strings.mode, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf(
                ReadingMode.SCROLL to strings.modeScroll,
                ReadingMode.PAGE   to strings.modePage
            ).forEach { (mode, label) ->
                val isSelected = readingMode.value == mode
                Surface(
                    modifier = Modifier.weight(1f).clickable {
                        // Сохраняем, какой абзац сейчас виден
                        if (readingMode.value == ReadingMode.SCROLL) {
                            // The position is captured before the mode changes. The branch reads
                            // the old mode, so in scroll mode it takes the list's first visible
                            // item index.
                            syncParaIndex.value = listState.firstVisibleItemIndex
                        } else {
                            // In page mode, the first paragraph of the current page is saved
                            // instead.
                            syncParaIndex.value = currentPageFirstPara.intValue
                        }
                        // This must stay after the sync step, or the branch above would read the
                        // new mode and save the wrong position. Tapping the mode that is already
                        // selected still overwrites syncParaIndex.
                        readingMode.value = mode
                    }
                        .border(if (isSelected) 2.dp else 0.dp, readerColors.primary, RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isSelected) readerColors.primary.copy(alpha = 0.1f) else readerColors.surface
                ) {
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(vertical = 8.dp)) {
                        Text(label, color = readerColors.primaryText,
                            fontSize = 12.sp)
                    }
                }
            }
        }

        // ── Ориентация экрана ───────────────────────────────
        Spacer(Modifier.height(8.dp))
        Text(strings.orientation, color = readerColors.secondaryText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // If the composition context is not an Activity, the cast yields null. The orientation
        // tiles then do nothing and UNSPECIFIED shows as selected.
        val activity = androidx.compose.ui.platform.LocalContext.current
            as? android.app.Activity
        // requestedOrientation is not snapshot state, so this value is only re-read when the panel
        // recomposes for some other reason.
        val currentOrientation = activity?.requestedOrientation
            ?: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // UNSPECIFIED hands orientation back to the system. The other two lock it.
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
                        // With a null activity the click is a no-op.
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
