package com.NortaRel.ai.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.BgBookGenState
import com.NortaRel.ai.ui.viewmodel.NarrationStatus
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel

// Bottom narration player shown inside the reader's animated visibility scope.
@Composable
private fun AnimatedVisibilityScope.BottomPlayerContent(
    authRepository: AuthRepository,
    rc: ReaderColors,
    narrationStatus: () -> NarrationStatus,
    vm: PdfReaderViewModel,
    currentPage: () -> Int,
    pageCount: () -> Int,
    ttsProvider: () -> TtsProvider,
    currentVoiceId: () -> String,
    currentVoiceName: () -> String,
    playbackState: () -> PlaybackState,
    chapters: () -> List<BookChapter>,
    favoriteVoices: MutableState<List<VoiceProfile>>,
    isTracking: MutableState<Boolean>,
    readingLanguage: () -> ReadingLanguage,
    showVoicePicker: MutableState<Boolean>,
    showAuthRequiredDialog: MutableState<Boolean>,
    bgBookGenState: () -> BgBookGenState,
    showAllConfirm: MutableState<Boolean>
) {
    // Taken from playback rather than the visible page, so the title and previous/next follow the
    // page being narrated. It is read once per composition, so the step lambdas use that value.
    val narratedPage = playbackState().currentIndex
    // Play from Idle starts at the visible page. Steps clamp to 0..pageCount-1. The title is the
    // last chapter at or before the narrated page: with chapters at 0, 5 and 12 and page 7, it is
    // the one at 5, and it is empty before the first. Only the device voice provider opens the
    // picker without login.
    BottomPlayer(
        narrationStatus = narrationStatus(),
        isPlaying = playbackState().isPlaying,
        isLoading = playbackState().isLoading,
        fromCache = playbackState().fromCache,
        currentPage = narratedPage,
        totalPages = pageCount(),
        chapterTitle = chapters().lastOrNull { it.paragraphIndex <= narratedPage }?.title ?: "",
        voiceName = currentVoiceName(),
        isVoiceFavorite = favoriteVoices.value.any { it.voiceId == currentVoiceId() },
        isTracking = isTracking.value,
        isLoggedIn = authRepository.isLoggedIn(),
        ttsProvider = ttsProvider(),
        readingLanguage = readingLanguage(),
        rc = rc,
        onPlayPause = {
            if (narrationStatus() is NarrationStatus.Idle) vm.startNarration(currentPage())
            else vm.togglePlayPause()
        },
        onStop = { vm.stopNarration() },
        onPrevious = { vm.narratePage((narratedPage - 1).coerceAtLeast(0)) },
        onNext = { vm.narratePage((narratedPage + 1).coerceAtMost(pageCount() - 1)) },
        onVoiceClick = {
            if (ttsProvider() != TtsProvider.LOCAL_DEVICE && !authRepository.isLoggedIn())
                showAuthRequiredDialog.value = true
            else showVoicePicker.value = true
        },
        onTrackingToggle = { isTracking.value = !isTracking.value },
        onFavoriteToggle = {
            if (currentVoiceId().isNotEmpty()) {
                // Acts as a toggle, and an empty voice id is never stored. The list is replaced
                // rather than mutated, so recomposition sees the change.
                val existing = favoriteVoices.value.find { it.voiceId == currentVoiceId() }
                if (existing != null) favoriteVoices.value -= existing
                else favoriteVoices.value += VoiceProfile(currentVoiceId(), currentVoiceName())
            }
        },
        onNormProviderChange = { vm.setNormProvider(it) },
        onTtsProviderChange = { vm.setTtsProvider(it) },
        onReadingLanguageChange = { vm.setReadingLanguage(it) },
        onNormBlockedByAuth = { showAuthRequiredDialog.value = true },
        onVoiceBlockedByAuth = {},
        bookGenState = bgBookGenState(),
        onShowAll = {
            if (authRepository.isLoggedIn()) showAllConfirm.value = true
            else showAuthRequiredDialog.value = true
        }
    )
}

/**
 * -1 marks that no page is long-pressed.
 */
fun clearLongPressedPage(longPressedPage: MutableIntState) {
    longPressedPage.intValue = -1
}
