package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.DefaultVoices
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the result of background generation. The error text is read from state at composition, so
 * a later message change recomposes the row.
 */
@Composable
private fun BgGenStatusRow(
    isError: Boolean,
    errorMsgState: MutableState<String>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isError) Icons.Filled.ErrorOutline else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (isError) "Ошибка генерации: ${errorMsgState.value}" else "Генерация завершена! Книга готова к прослушиванию из кэша.",
            color = Color.White,
            fontSize = 13.sp,
            fontFamily = FontFamily.Serif,
        )
    }
}

private fun onVoiceChanged(
    vm: ReaderViewModel,
    voicePrefs: SharedPreferences,
    currentVoiceId: MutableState<String>,
    currentVoiceName: MutableState<String>,
    currentVoiceProfile: VoiceProfile,
) {
    // The view model switches first, then the on-screen state, then the choice is persisted.
    // apply() writes asynchronously, so the prefs may lag the UI briefly.
    vm.changeVoice(currentVoiceProfile.voiceId)
    currentVoiceId.value = currentVoiceProfile.voiceId
    currentVoiceName.value = currentVoiceProfile.name
    voicePrefs.edit()
        .putString("selected_voice_id", currentVoiceProfile.voiceId)
        .putString("selected_voice_name", currentVoiceProfile.name)
        .apply()
}

// Switching the background generation provider resets the voice to that provider's default.
private fun onBgGenProviderSelected(
    bgGenProvider: MutableState<TtsProvider>,
    bgGenVoiceId: MutableState<String>,
    bgGenVoiceName: MutableState<String>,
    elevenLabsDefaultVoiceName: MutableState<String>,
    provider: TtsProvider,
) {
    // The provider is set before the voice. For ElevenLabs the voice id is fixed, but its display
    // name comes from the state passed in.
    bgGenProvider.value = provider
    when (provider) {
        TtsProvider.SPEECH_KIT ->  { bgGenVoiceId.value = "ermil"; bgGenVoiceName.value = "Ermil" }
        TtsProvider.ELEVEN_LABS -> { bgGenVoiceId.value = "ZthjuvLPty3kTMaNKVKb"; bgGenVoiceName.value = elevenLabsDefaultVoiceName.value }
        TtsProvider.LOCAL_DEVICE -> { bgGenVoiceId.value = DefaultVoices.LOCAL_DEVICE_PROFILE.voiceId; bgGenVoiceName.value = DefaultVoices.LOCAL_DEVICE_PROFILE.name }
    }
}

private fun onNormProviderChange(vm: ReaderViewModel, provider: NormalizationProvider) {
    vm.setNormProvider(provider)
}

private fun onReadingLanguageChange(vm: ReaderViewModel, language: ReadingLanguage) {
    vm.setReadingLanguage(language)
}

private fun onBgVoiceSelected(
    bgGenVoiceId: MutableState<String>,
    bgGenVoiceName: MutableState<String>,
    showBgVoicePicker: MutableState<Boolean>,
    profile: VoiceProfile,
) {
    // Picking a voice also closes the picker, so no separate dismiss call is needed.
    bgGenVoiceId.value = profile.voiceId
    bgGenVoiceName.value = profile.name
    showBgVoicePicker.value = false
}

/**
 * Favorites are matched by voiceId. Removal subtracts the stored entry rather than the passed
 * profile, so the toggle still works when the two objects differ in other fields.
 */
private fun onToggleBgFavorite(favoriteVoices: MutableState<List<VoiceProfile>>, profile: VoiceProfile) {
    val existing = favoriteVoices.value.find { it.voiceId == profile.voiceId }
    favoriteVoices.value = if (existing != null) {
        val updated = favoriteVoices.value - existing
        updated
    } else {
        val updated = favoriteVoices.value + profile
        updated
    }
}

private fun dismissBgVoicePicker(showBgVoicePicker: MutableState<Boolean>) {
    showBgVoicePicker.value = false
}

/**
 * Same toggle as the background picker's. Both read and write the one favorites state they are
 * given.
 */
private fun onToggleFavorite(favoriteVoices: MutableState<List<VoiceProfile>>, profile: VoiceProfile) {
    val existing = favoriteVoices.value.find { it.voiceId == profile.voiceId }
    favoriteVoices.value = if (existing != null) {
        val updated = favoriteVoices.value - existing
        updated
    } else {
        val updated = favoriteVoices.value + profile
        updated
    }
}

private fun dismissAuthRequiredDialog(showAuthRequiredDialog: MutableState<Boolean>) {
    showAuthRequiredDialog.value = false
}

@Composable
private fun AuthRequiredDismissButton(showAuthRequiredDialog: MutableState<Boolean>) {
    TextButton(onClick = { showAuthRequiredDialog.value = false }) { Text("\u041e\u041a") }
}

private fun openBgVoicePicker(showBgVoicePicker: MutableState<Boolean>) {
    showBgVoicePicker.value = true
}

private fun dismissBgGenDialog(showBgGenDialog: MutableState<Boolean>) {
    showBgGenDialog.value = false
}

private fun dismissVoicePicker(showVoicePicker: MutableState<Boolean>) {
    showVoicePicker.value = false
}

private fun dismissBookInfo(showBookInfo: MutableState<Boolean>) {
    showBookInfo.value = false
}

private fun onChapterSelected(
    coroutineScope: CoroutineScope,
    vm: ReaderViewModel,
    showContents: MutableState<Boolean>,
    readingMode: MutableState<ReadingMode>,
    scrollListState: LazyListState,
    ch: BookChapter,
) {
    // The contents sheet is closed first, so navigation happens with the sheet already hidden.
    showContents.value = false
    // In scroll mode the paragraph index is used directly as the list item index. Other modes page
    // through the view model instead.
    if (readingMode.value == ReadingMode.SCROLL) {
        coroutineScope.launch { scrollListState.animateScrollToItem(ch.paragraphIndex) }
    } else {
        vm.navigateTo(ch.paragraphIndex)
    }
}

private fun dismissContents(showContents: MutableState<Boolean>) {
    showContents.value = false
}

private fun onBookmarkSelected(
    coroutineScope: CoroutineScope,
    vm: ReaderViewModel,
    showBookmarks: MutableState<Boolean>,
    readingMode: MutableState<ReadingMode>,
    scrollListState: LazyListState,
    bm: Bookmark,
) {
    // Closes the bookmarks sheet before jumping, mirroring chapter selection.
    showBookmarks.value = false
    if (readingMode.value == ReadingMode.SCROLL) {
        coroutineScope.launch { scrollListState.animateScrollToItem(bm.paragraphIndex) }
    } else {
        vm.navigateTo(bm.paragraphIndex)
    }
}

private fun onRemoveBookmark(bookmarks: SnapshotStateList<Bookmark>, bmPrefs: SharedPreferences, bm: Bookmark) {
    // Removes every bookmark at this paragraph, not just the instance passed, then saves the list
    // so the removal persists.
    bookmarks.removeAll { it.paragraphIndex == bm.paragraphIndex }
    saveBookmarks(bookmarks, bmPrefs)
}

private fun clearBookmarks(bookmarks: SnapshotStateList<Bookmark>, bmPrefs: SharedPreferences) {
    // The empty list is saved too, so cleared bookmarks stay cleared after restart.
    bookmarks.clear()
    saveBookmarks(bookmarks, bmPrefs)
}

private fun dismissBookmarks(showBookmarks: MutableState<Boolean>) {
    showBookmarks.value = false
}
