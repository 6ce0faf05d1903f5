package com.NortaRel.ai.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.DefaultVoices
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Добавляет текущий голос в избранное или убирает его оттуда
internal fun toggleFavoriteVoice(
    currentVoiceId: MutableState<String>,
    currentVoiceName: MutableState<String>,
    favoriteVoices: MutableState<List<VoiceProfile>>
) {
    // With an empty id nothing is added to or removed from the favourites.
    if (currentVoiceId.value.isEmpty()) return
    
    // Profiles are matched by voiceId only, so a stored name that differs from the current one
    // does not prevent removal.
    val existing = favoriteVoices.value.find { it.voiceId == currentVoiceId.value }
    val newFavs = if (existing != null) {
        favoriteVoices.value - existing
    } else {
        favoriteVoices.value + VoiceProfile(voiceId = currentVoiceId.value, name = currentVoiceName.value)
    }
    // A new list is assigned instead of mutating the old one, so the state sees a changed value
    // and readers recompose.
    favoriteVoices.value = newFavs
}

internal fun selectNormProvider(vm: ReaderViewModel, normProvider: NormalizationProvider) {
    vm.setNormProvider(normProvider)
}

internal fun selectTtsProvider(
    vm: ReaderViewModel,
    provider: TtsProvider,
    currentVoiceId: MutableState<String>,
    currentVoiceName: MutableState<String>,
    elevenLabsDefaultVoiceName: MutableState<String>
) {
    vm.setTtsProvider(provider)
    // Changing the provider resets the voice to that provider's default, so an id from the
    // previous provider is never kept.
    when (provider) {
        TtsProvider.SPEECH_KIT -> {
            currentVoiceId.value = "ermil"; currentVoiceName.value = "Ermil"
        }
        TtsProvider.ELEVEN_LABS -> {
            // The id is fixed, but the display name comes from state and can change separately.
            currentVoiceId.value = "ZthjuvLPty3kTMaNKVKb"; currentVoiceName.value = elevenLabsDefaultVoiceName.value
        }
        TtsProvider.LOCAL_DEVICE -> {
            currentVoiceId.value = DefaultVoices.LOCAL_DEVICE_PROFILE.voiceId
            currentVoiceName.value = DefaultVoices.LOCAL_DEVICE_PROFILE.name
        }
    }
}

internal fun selectReadingLanguage(vm: ReaderViewModel, lang: ReadingLanguage) {
    vm.setReadingLanguage(lang)
    vm.stopNarration()
}

// ══════════════════════════════════════════════════════════════════════════════
//                      ДИАЛОГ АВТОРИЗАЦИИ (требуется вход)
// ══════════════════════════════════════════════════════════════════════════════

internal fun requireAuthDialog(showAuthRequiredDialog: MutableState<Boolean>) {
    showAuthRequiredDialog.value = true
}

internal fun showBarsOnTap(
    scope: CoroutineScope,
    showTopBar: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    autoHideJob: MutableState<Job?>,
    onHideSystemUI: () -> Unit,
    onShowSystemUI: () -> Unit
) {
    // showBars takes onShowSystemUI first, so this order differs from this function's parameters.
    showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI)
}

internal fun checkAuthThenShowBgGen(
    authRepo: AuthRepository,
    showBgGenDialog: MutableState<Boolean>,
    showAuthRequiredDialog: MutableState<Boolean>
) {
    // Logged-out users get the sign-in dialog instead of the generation dialog.
    if (authRepo.isLoggedIn()) {
        showBgGenDialog.value = true
    } else {
        showAuthRequiredDialog.value = true
    }
}

// Смещения для анимаций появления/скрытия: сверху (-высота) и снизу (+высота)
internal fun slideFromTop(fullHeight: Int): Int = -fullHeight

/**
 * A positive offset places the content one full height below, so it slides in from the bottom.
 */
internal fun slideFromBottom(fullHeight: Int): Int = fullHeight

@Composable
internal fun AnimatedVisibilityScope.BookmarkAddedBadge(rc: ReaderColors, s: AppStrings) {
    Surface(
        color = Color(0xFF323232), shape = RoundedCornerShape(8.dp),
        shadowElevation = 4.dp
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the text next to the icon already carries
            // the message.
            Icon(Icons.Default.Bookmark, null, Modifier.size(14.dp), tint = rc.highlight)
            Spacer(Modifier.width(6.dp))
            Text(s.bookmarkAdded, color = Color.White, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun AnimatedVisibilityScope.BgGenStatusBadge(bgGenErrorMsg: MutableState<String>) {
    // An empty message is treated as success and gives the green surface; any text gives the red
    // one.
    val isError = bgGenErrorMsg.value.isNotEmpty()
    Surface(
        color = if (isError) Color(0xFFB71C1C) else Color(0xFF2E7D32), shape = RoundedCornerShape(8.dp),
        shadowElevation = 4.dp
    ) {
        BgGenErrorContent(isError, bgGenErrorMsg)
    }
}
