package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationDisabled
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus

// ─── Bottom player ────────────────────────────────────────────────────────────

@Composable
fun BottomPlayer(
    status: NarrationStatus,
    isPlaying: Boolean,
    isLoadingAudio: Boolean,
    fromCache: Boolean,
    currentIndex: Int,
    totalParagraphs: Int,
    chapterTitle: String,
    voiceName: String,
    isFavorite: Boolean,
    isTracking: Boolean,
    isAuthenticated: Boolean,
    ttsProvider: TtsProvider,
    readingLanguage: ReadingLanguage,
    rc: ReaderColors,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onSkipBack: () -> Unit,
    onSkipForward: () -> Unit,
    onVoicePicker: () -> Unit,
    onToggleTracking: () -> Unit,
    onToggleFavorite: () -> Unit,
    onSetNormProvider: (NormalizationProvider) -> Unit,
    onSetTtsProvider: (TtsProvider) -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    onCloudProviderBlocked: () -> Unit,
    onActivity: () -> Unit,
    bgBookGenState: BgBookGenState = BgBookGenState.Idle,
    onBgGen: () -> Unit = {},
) {
    val s = LocalStrings.current
    var showLangMenu by remember { mutableStateOf(false) }

    Surface(
        modifier       = Modifier.fillMaxWidth(),
        color          = rc.playerBg,
        shadowElevation = 8.dp
    ) {
        // Keeps the controls above the system navigation bar, while the Surface colour still fills
        // in behind it.
        Column(Modifier.navigationBarsPadding()) {

            // With no paragraphs there is nothing to measure, so the bar is left out entirely
            // rather than shown empty.
            if (totalParagraphs > 0) {
                // Fraction of paragraphs reached, counting the current one. For example, index 4
                // of 10 gives 5 / 10 = 0.5. The fallback to 0f keeps a zero total from dividing.
                val pct = totalParagraphs.takeIf { it > 0 }?.let {
                    (currentIndex + 1).toFloat() / it
                } ?: 0f
                LinearProgressIndicator(
                    progress  = { pct },
                    modifier  = Modifier.fillMaxWidth().height(3.dp),
                    color     = rc.playerProgress,
                    trackColor = rc.divider
                )
            }

            Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Skipping needs a paragraph list; with zero paragraphs both skip buttons are
                // disabled and drawn in the divider colour.
                IconButton(onClick = onSkipBack, enabled = totalParagraphs > 0) {
                    Icon(
                        Icons.Default.SkipPrevious, s.playerPrev,
                        tint = if (totalParagraphs > 0) rc.playerIcon else rc.divider
                    )
                }

                // Stays enabled with zero paragraphs while narration is not Idle, so a running or
                // paused session can still be paused or resumed. onActivity runs before the
                // toggle.
                IconButton(
                    onClick = { onActivity(); onPlayPause() },
                    enabled = status != NarrationStatus.Idle || totalParagraphs > 0
                ) {
                    // Mirrors the enabled rule above so the disabled button also looks disabled.
                    val bgColor = if (status != NarrationStatus.Idle || totalParagraphs > 0)
                        rc.playFabBg else rc.divider
                    Box(
                        Modifier.size(48.dp).clip(CircleShape).background(bgColor),
                        contentAlignment = Alignment.Center
                    ) {
                        // Order matters: the loading spinner overrides every play/pause state, and
                        // Idle shows the "play" label rather than "resume".
                        when {
                            isLoadingAudio -> CircularProgressIndicator(
                                Modifier.size(24.dp), color = rc.playFabFg, strokeWidth = 2.dp
                            )
                            status == NarrationStatus.Idle ->
                                Icon(Icons.Default.PlayArrow, s.playerPlay, tint = rc.playFabFg)
                            isPlaying ->
                                Icon(Icons.Default.Pause, s.playerPause, tint = rc.playFabFg)
                            else ->
                                Icon(Icons.Default.PlayArrow, s.playerResume, tint = rc.playFabFg)
                        }
                    }
                }

                IconButton(onClick = onSkipForward, enabled = totalParagraphs > 0) {
                    Icon(
                        Icons.Default.SkipNext, s.playerNext,
                        tint = if (totalParagraphs > 0) rc.playerIcon else rc.divider
                    )
                }

                // The icon is tinted active once a voice name is set. onActivity is called before
                // the picker opens.
                IconButton(onClick = { onActivity(); onVoicePicker() }) {
                    Icon(
                        Icons.Default.RecordVoiceOver, s.voiceTitle,
                        tint = if (voiceName.isNotEmpty()) rc.playerIconActive else rc.playerIcon
                    )
                }

                // Follow-text needs paragraphs to track, so it is disabled and greyed when the
                // total is zero.
                IconButton(onClick = onToggleTracking, enabled = totalParagraphs > 0) {
                    Icon(
                        if (isTracking) Icons.Default.MyLocation else Icons.Default.LocationDisabled,
                        s.playerFollowText,
                        tint = when {
                            // The zero-paragraph check comes first, so the disabled tint wins over
                            // the active tint.
                            totalParagraphs == 0 -> rc.divider
                            isTracking           -> rc.playerIconActive
                            else                 -> rc.playerIcon
                        }
                    )
                }

                // Favourites are keyed to a chapter, so an empty title disables the toggle.
                IconButton(onClick = onToggleFavorite, enabled = chapterTitle.isNotEmpty()) {
                    Icon(
                        if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                        s.favTitle,
                        tint = when {
                            // The empty-title check comes first, so a disabled star never shows
                            // the active tint.
                            chapterTitle.isEmpty() -> rc.divider
                            isFavorite             -> rc.playerIconActive
                            else                   -> rc.playerIcon
                        }
                    )
                }

                // Total progress (left) + cloud enhancement button + stop button (right)
                Box(
                    modifier = Modifier.weight(1f).padding(end = 4.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.wrapContentWidth()
                    ) {
                        // One-based counter, e.g. "5/12" at index 4, followed by a glyph showing
                        // whether the audio came from cache.
                        if (totalParagraphs > 0) {
                            Text(
                                "${currentIndex + 1}/$totalParagraphs",
                                style = MaterialTheme.typography.labelSmall,
                                color = rc.playerLabel,
                                modifier = Modifier.padding(end = 4.dp)
                            )
                            // 💾 marks cached audio and 🌐 marks audio that was not served from
                            // cache.
                            Text(if (fromCache) "💾" else "🌐",
                                fontSize = 12.sp,
                                modifier = Modifier.padding(end = 4.dp))
                        }
                        // Cloud TTS enhancement button — only when Cloud TTS is active
                        if (ttsProvider.isCloud || ttsProvider == TtsProvider.CLOUD) {
                            // Remembered inside the cloud branch, so this state is dropped
                            // whenever the provider stops being cloud and the branch leaves
                            // composition.
                            var showActionSheet = remember { mutableStateOf(false) }
                            IconButton(onClick = {
                                onActivity()
                                showActionSheet.value = true
                            }) {
                                Icon(
                                    Icons.Default.Settings,
                                    contentDescription = s.cloudEnhanceTitle,
                                    tint = rc.playerIcon,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            // This local showLangMenu shadows the one declared at the top of the
                            // function; the action sheet reads and writes this inner one.
                            var showLangMenu = remember { mutableStateOf(false) }
                            // If blocked is true, only onCloudProviderBlocked runs and both
                            // providers stay as they were. Otherwise normalization is set before
                            // TTS, and the language menu opens when there is no content yet.
                            CloudEnhancementActionSheet(
                                show = showActionSheet,
                                s = s,
                                isAuthenticated = isAuthenticated,
                                ttsProvider = ttsProvider,
                                currentLanguage = readingLanguage,
                                onSelectProvider = { norm, tts, blocked, hasContent ->
                                    if (blocked) { onCloudProviderBlocked(); return@CloudEnhancementActionSheet }
                                    onSetNormProvider(norm)
                                    onSetTtsProvider(tts)
                                    if (!hasContent) showLangMenu.value = true
                                },
                                showLangMenu = showLangMenu,
                                onSetReadingLanguage = { lang ->
                                    onSetReadingLanguage(lang)
                                    onSetNormProvider(NormalizationProvider.GEMINI)
                                    onSetTtsProvider(TtsProvider.CLOUD_GEMINI)
                                },
                                onGenBook = { onBgGen() },
                                bgBookGenState = bgBookGenState,
                                onDismiss = { showActionSheet.value = false }
                            )
                        }
                        // Always enabled. It is drawn in the error colour while narration is
                        // active and faded to 35% alpha when Idle.
                        IconButton(onClick = onStop) {
                            Icon(Icons.Default.Stop, s.playerStop,
                                tint = if (status != NarrationStatus.Idle) MaterialTheme.colorScheme.error
                                       else rc.playerIcon.copy(alpha = 0.35f))
                        }
                        }
                    }
                }

                // The title is clickable only when isAuthenticated is true; the click sets the
                // outer showLangMenu.
                if (chapterTitle.isNotEmpty()) {
                    Text(
                        chapterTitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = rc.playerLabel,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 2.dp)
                            .then(
                                if (isAuthenticated)
                                    Modifier.clickable { showLangMenu = true }
                                else Modifier
                            )
                    )
                }
            } // end Column
        }
    }
}
