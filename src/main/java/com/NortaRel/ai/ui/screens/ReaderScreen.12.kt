package com.NortaRel.ai.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Bottom player shown inside the animated visibility scope, with its callbacks wired up.
@Composable
private fun AnimatedVisibilityScope.readerContentVisibilityContent(vm: ReaderViewModel, authRepository: AuthRepository, rc: ReaderColors, listState: LazyListState, showTopBar: MutableState<Boolean>, showPlayer: MutableState<Boolean>, showSettings: MutableState<Boolean>, autoHideJob: MutableState<Job?>, showVoicePicker: MutableState<Boolean>, showAuthRequiredDialog: MutableState<Boolean>, showBgGenDialog: MutableState<Boolean>, isTracking: MutableState<Boolean>, narrationStatus: State<NarrationStatus>, playbackState: State<PlaybackState>, displayParagraphs: State<List<String>>, ttsProvider: State<TtsProvider>, readingLanguage: State<ReadingLanguage>, chapters: State<List<BookChapter>>, currentParaIndex: State<Int>, currentVoiceName: MutableState<String>, favoriteVoices: MutableState<List<VoiceProfile>>, bgBookGenState: State<BgBookGenState>, scope: CoroutineScope, onHideSystemUI: () -> Unit, onShowSystemUI: () -> Unit, currentVoiceId: MutableState<String>, elevenLabsDefaultVoiceName: MutableState<String>) {
    val narrStatus = narrationStatus.value
    val isPlaying = playbackState.value.isPlaying
    val isLoading = playbackState.value.isLoading
    val fromCache = playbackState.value.fromCache
    val currentPara = currentParaIndex.value
    val totalParas = displayParagraphs.value.size
    // Picks the last chapter in list order whose start is at or before the current paragraph, so
    // chapters must be ordered by paragraphIndex. For example, with starts 0, 12 and 30, paragraph
    // 20 resolves to the chapter at 12. Before the first start, the title is empty.
    val currentChapter = chapters.value.lastOrNull { it.paragraphIndex <= currentParaIndex.value }
    val chapterTitle = currentChapter?.title ?: ""
    val curVoiceName = currentVoiceName.value
    val isFavVoice = favoriteVoices.value.any { it.voiceId == currentVoiceId.value }
    // The player's reversed flag is driven directly by the tracking state.
    val reversed = isTracking.value
    // This value is read once per composition, for display only. The tap handlers below check
    // sign-in again at the moment of the tap.
    val isLoggedIn = authRepository.isLoggedIn()

    // Non-local providers require sign-in before the voice picker opens
    val requestVoicePicker = {
        if (ttsProvider.value == TtsProvider.LOCAL_DEVICE || authRepository.isLoggedIn()) {
            showVoicePicker.value = true
        } else {
            showAuthRequiredDialog.value = true
        }
    }

    // Unlike the voice picker, background generation has no local-device exception and always
    // needs sign-in.
    val openBgGenDialog = {
        if (authRepository.isLoggedIn()) {
            showBgGenDialog.value = true
        } else {
            showAuthRequiredDialog.value = true
        }
    }

    // Apart from the toggles and selectors, each control also calls showBars, which restores the
    // bars and restarts auto-hide.
    BottomPlayer(
        narrationStatus = narrStatus,
        isPlaying = isPlaying,
        isLoading = isLoading,
        fromCache = fromCache,
        currentParagraph = currentPara,
        totalParagraphs = totalParas,
        currentChapterTitle = chapterTitle,
        voiceName = curVoiceName,
        isFavoriteVoice = isFavVoice,
        reversed = reversed,
        isLoggedIn = isLoggedIn,
        ttsProvider = ttsProvider.value,
        readingLanguage = readingLanguage.value,
        rc = rc,
        onPlayPause = {
            showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI)
            // Mulai narasi dari item pertama yang terlihat jika idle, toggle pause/resume jika tidak
            if (narrationStatus.value is NarrationStatus.Idle) {
                // The first visible list item index is passed as the starting paragraph, so
                // narration begins where the reader is looking.
                val preload = listState.firstVisibleItemIndex
                vm.startNarration(preload)
            } else {
                vm.togglePlayPause()
            }
        },
        onStop = { vm.stopNarration(); showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI) },
        onBack10 = { vm.seekTo((currentParaIndex.value - 10).coerceAtLeast(0)); showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI) },
        onForward10 = { vm.seekTo((currentParaIndex.value + 10).coerceAtMost(displayParagraphs.value.size - 1)); showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI) },
        onVoiceTap = requestVoicePicker,
        onReversedToggle = { isTracking.value = !isTracking.value },
        onFavTap = { syncVoiceSelection(currentVoiceId, favoriteVoices, currentVoiceName) },
        onSelectNormProvider = { p -> onNormalizationProviderChosen(vm, p) },
        onSelectProvider = { p -> onTtsProviderChosen(vm, currentVoiceId, currentVoiceName, elevenLabsDefaultVoiceName, p) },
        onSelectLanguage = { lang -> onReadingLanguageChosen(vm, lang) },
        onDismissAuthRequiredDialog = { dismissAuthRequiredDialog(showAuthRequiredDialog) },
        onInteraction = { showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI) },
        bgBookGenState = bgBookGenState.value,
        onBgGenTrigger = openBgGenDialog,
    )

}

// Adds the current voice to the favorites, or removes it when it is already there
private fun syncVoiceSelection(currentVoiceId: MutableState<String>, favoriteVoices: MutableState<List<VoiceProfile>>, currentVoiceName: MutableState<String>) {
    val id = currentVoiceId.value
    if (favoriteVoices.value.any { it.voiceId == id }) {
        // filterNot drops every entry with this id, so duplicates are removed together.
        favoriteVoices.value = favoriteVoices.value.filterNot { it.voiceId == id }
    } else {
        // Assigning a new list, rather than changing one in place, is what lets the state record
        // the change and trigger recomposition.
        favoriteVoices.value = favoriteVoices.value + VoiceProfile(voiceId = id, name = currentVoiceName.value)
    }
}

private fun onNormalizationProviderChosen(vm: ReaderViewModel, provider: NormalizationProvider) {
    vm.setNormalizationProvider(provider)
}

private fun onTtsProviderChosen(vm: ReaderViewModel, currentVoiceId: MutableState<String>, currentVoiceName: MutableState<String>, elevenLabsDefaultVoiceName: MutableState<String>, provider: TtsProvider) {
    vm.setTtsProvider(provider)
    // Clearing the id stops the previous provider's voice from carrying over. The favorite check
    // then matches only an entry with an empty id.
    currentVoiceId.value = ""
    // Every non-local provider shows the ElevenLabs default name, while the local device shows no
    // name.
    currentVoiceName.value = if (provider == TtsProvider.LOCAL_DEVICE) "" else elevenLabsDefaultVoiceName.value
}

private fun onReadingLanguageChosen(vm: ReaderViewModel, language: ReadingLanguage) {
    vm.setReadingLanguage(language)
}

private fun dismissAuthRequiredDialog(showAuthRequiredDialog: MutableState<Boolean>) {
    showAuthRequiredDialog.value = false
}
