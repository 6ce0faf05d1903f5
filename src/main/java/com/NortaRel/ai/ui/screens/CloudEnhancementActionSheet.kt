/*
 * Shows the modal sheet behind the player's cloud button while show is true. The sheet has three
 * parts: a fixed list of two cloud voices, each paired with a normaliser; an optional
 * reading-language list shown while showLangMenu is true; and the whole-book generation entry.
 * Picking a voice only reports the choice with its computed flags, and the caller decides what
 * follows, such as opening the language list. Both MutableStates belong to the caller and are read
 * here, while showLangMenu is also cleared here.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.ReadingLanguages
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.LocalReaderColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState

/**
 * Sheet of the player's cloud button: a cloud voice with its text normaliser, the reading language
 * (listed once a voice was picked before a language was chosen) and whole-book generation.
 * onSelectProvider gets (normaliser, voice, blocked = cloud voice without sign-in, hasContent =
 * a reading language other than the original is set).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudEnhancementActionSheet(
    show: MutableState<Boolean>,
    s: AppStrings,
    isAuthenticated: Boolean,
    ttsProvider: TtsProvider,
    currentLanguage: ReadingLanguage,
    onSelectProvider: (NormalizationProvider, TtsProvider, Boolean, Boolean) -> Unit,
    showLangMenu: MutableState<Boolean>,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    onGenBook: () -> Unit,
    bgBookGenState: BgBookGenState,
    onDismiss: () -> Unit
) {
    // When show is false, nothing is composed, so the sheet leaves the screen as soon as the
    // caller clears the flag.
    if (!show.value) return
    // The colours come from the reader theme local rather than a parameter.
    val rc = LocalReaderColors.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = rc.playerBg) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(s.ttsVoice, color = rc.secondaryText, fontSize = 12.sp)
            // Each voice is tied to one normaliser: ELEVEN_LABS goes with OPEN_AI, and SPEECH_KIT
            // with YANDEX_GPT. Adding a voice means adding its pair here.
            listOf(
                TtsProvider.ELEVEN_LABS to NormalizationProvider.OPEN_AI,
                TtsProvider.SPEECH_KIT to NormalizationProvider.YANDEX_GPT
            ).forEach { (tts, norm) ->
                Text(
                    tts.displayName + " · " + tts.description,
                    Modifier.fillMaxWidth().clickable {
                        // Both flags are worked out at tap time. For example, a cloud voice picked
                        // while signed out with language "original" sends (norm, tts, true,
                        // false).
                        onSelectProvider(norm, tts, tts.isCloud && !isAuthenticated, currentLanguage.code != "original")
                    }.padding(vertical = 10.dp),
                    color = if (tts == ttsProvider) rc.primary else rc.text,
                    fontWeight = if (tts == ttsProvider) FontWeight.SemiBold else FontWeight.Normal,
                    fontFamily = FontFamily.Serif
                )
            }
            // The language list appears below the voices only while the caller's showLangMenu is
            // true.
            if (showLangMenu.value) {
                HorizontalDivider(color = rc.divider)
                Text(s.ttsLang, color = rc.secondaryText, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                // The list is capped at 280 dp so the generation entry below stays reachable.
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    // Picking a language reports it and hides the list, but leaves the sheet open.
                    items(ReadingLanguages.ALL) { lang ->
                        Text(
                            "${lang.flag} ${lang.nameNative}",
                            Modifier.fillMaxWidth().clickable { onSetReadingLanguage(lang); showLangMenu.value = false }
                                .padding(vertical = 8.dp),
                            color = if (lang.code == currentLanguage.code) rc.primary else rc.text,
                            fontFamily = FontFamily.Serif
                        )
                    }
                }
            }
            // The generation entry is always present, whatever is picked above.
            HorizontalDivider(color = rc.divider)
            // While the book is being generated, the entry shows its progress.
            val running = bgBookGenState as? BgBookGenState.Running
            // The label shows progress while running, or a fixed unlocalised caption otherwise. A
            // tap starts generation and then calls onDismiss, so the caller is expected to clear
            // show.
            Text(
                if (running != null) "${running.done} ${s.infoOf} ${running.total}" else "Фоновая генерация",
                Modifier.fillMaxWidth().clickable { onGenBook(); onDismiss() }.padding(vertical = 10.dp),
                color = rc.text, fontFamily = FontFamily.Serif
            )
        }
    }
}
