/*
 * Shows the reader's narration panel. It has a status line, a transport row with a
 * background-generation counter, and a settings row holding the voice, a reading-language menu and
 * the provider dropdown. All playback and settings changes go out through callbacks. The only
 * state kept here is whether the language menu is open. State drives the look: PlaybackState picks
 * spinner versus play or pause, NarrationStatus picks message versus paragraph, and BgBookGenState
 * picks whether the counter shows.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.repository.PlaybackState
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus

/**
 * Narration panel of the reader: the narrated paragraph, back / play-pause / forward / stop, the voice
 * (tap opens the picker), the reading language, the provider and background generation (with its progress).
 */
@Composable
fun BottomPlayerPanel(
    state: PlaybackState,
    narrationStatus: NarrationStatus,
    paragraphText: String,
    ttsProvider: TtsProvider,
    readingLanguage: ReadingLanguage,
    voiceName: String,
    onTogglePlayPause: () -> Unit,
    onRewind: () -> Unit,
    onForward: () -> Unit,
    onStop: () -> Unit = {},
    onTtsProviderChange: (TtsProvider) -> Unit,
    onReadingLanguageChange: (ReadingLanguage) -> Unit,
    onVoiceClick: () -> Unit,
    onBgGenClick: () -> Unit,
    colors: ReaderColors,
    bgBookGenState: BgBookGenState = BgBookGenState.Idle
) {
    val s = LocalStrings.current
    // The open flag for the language menu is local to the panel. It is handed to LanguageMenuItems
    // with the menu, so the items can reach it.
    val showLangMenu = remember { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxWidth(), color = colors.playerBg, shadowElevation = 8.dp) {
        Column(Modifier.navigationBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp)) {
            // While preparing, or after an error, the status message stands in for the paragraph text.
            Text(
                when (narrationStatus) {
                    is NarrationStatus.PreparingFirst -> narrationStatus.message
                    is NarrationStatus.Error -> narrationStatus.message
                    else -> paragraphText.removePrefix("\u0001TITLE:").removeSuffix("\u0001").ifEmpty { s.tapToListen }
                },
                color = colors.secondaryText, fontSize = 12.sp, fontFamily = FontFamily.Serif,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // The Spacer's weight pushes the generation counter and cloud button to the right
            // edge, after the four transport buttons.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The previous, next, play and pause descriptions are fixed English words, while
                // stop uses the localised string.
                IconButton(onClick = onRewind) { Icon(Icons.Filled.SkipPrevious, "Previous", tint = colors.primary) }
                IconButton(onClick = onTogglePlayPause) {
                    // While loading, a spinner replaces the icon, but the button stays enabled, so
                    // a tap still reaches onTogglePlayPause.
                    if (state.isLoading) CircularProgressIndicator(Modifier.size(22.dp), colors.primary, strokeWidth = 2.dp)
                    else Icon(if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (state.isPlaying) "Pause" else "Play", tint = colors.primary)
                }
                IconButton(onClick = onForward) { Icon(Icons.Filled.SkipNext, "Next", tint = colors.primary) }
                IconButton(onClick = onStop) { Icon(Icons.Filled.Stop, s.ttsStop, tint = colors.primary) }
                Spacer(Modifier.weight(1f))
                // While the book is generated in the background, its progress stands beside the button.
                val bgRunning = bgBookGenState as? BgBookGenState.Running
                // The counter reads done, the localised "of" word, then total. For example, 3 of
                // 12 shows as "3 <of> 12".
                if (bgRunning != null) Text("${bgRunning.done} ${s.infoOf} ${bgRunning.total}", color = colors.secondaryText, fontSize = 12.sp)
                IconButton(onClick = onBgGenClick) {
                    // The cloud button's description switches between two fixed, unlocalised
                    // labels depending on whether generation is running.
                    Icon(Icons.Filled.CloudDownload, if (bgRunning != null) "Генерация книги..." else "Фоновая генерация", tint = colors.secondaryText)
                }
            }
            // The settings go on a second row: with the transport buttons they overflow a phone's width.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The voice name fills all free width and is the tap target for the voice picker.
                // An empty name falls back to the generic voice label.
                Text(
                    voiceName.ifEmpty { s.ttsVoice }, Modifier.weight(1f).clickable(onClick = onVoiceClick),
                    color = colors.text, fontSize = 12.sp, fontFamily = FontFamily.Serif,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Box {
                    // The chip shows the flag and short name, and its second argument is true
                    // whenever the reading language is not "original".
                    PlayerChip("${readingLanguage.flag} ${langShortName(readingLanguage)}",
                        readingLanguage.code != "original", colors) { showLangMenu.value = true }
                    // The menu is capped at 320 dp so a long language list scrolls instead of
                    // covering the screen.
                    DropdownMenu(
                        expanded = showLangMenu.value,
                        onDismissRequest = { showLangMenu.value = false },
                        modifier = Modifier.heightIn(max = 320.dp).background(colors.playerBg)
                    ) {
                        LanguageMenuItems(ttsProvider, readingLanguage, {}, onReadingLanguageChange, colors, s, showLangMenu)
                    }
                }
                Spacer(Modifier.width(4.dp))
                TtsProviderDropdown(ttsProvider, true, colors, onTtsProviderChange, {})
            }
        }
    }
}
