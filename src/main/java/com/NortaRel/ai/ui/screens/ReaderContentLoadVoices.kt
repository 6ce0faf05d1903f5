/*
 * Fetches the user's voices from the server with the stored access token, maps them to
 * VoiceProfile, picks out the saved voice and a fixed default voice id, then hands both to
 * applyVoiceSelection on the main dispatcher so Compose state and preferences change on the UI
 * thread.
 */
package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.NortaRel.ai.data.model.VoiceProfile
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.getMyVoices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загружает голоса пользователя с сервера, находит сохранённый и дефолтный голос и применяет выбор на главном потоке. */
internal suspend fun readerContentLoadVoices(
    authRepository: AuthRepository,
    savedVoiceId: String,
    voicePrefs: SharedPreferences,
    currentVoiceName: MutableState<String>,
    elevenLabsDefaultVoiceName: MutableState<String>,
    favoriteVoices: MutableState<List<VoiceProfile>>
) {
    // Any failure in fetching or mapping is swallowed, leaving the current selection as it was.
    try {
        // No token means not signed in, and the function returns without touching any state.
        val token = authRepository.accessToken ?: return
        val voices = AiServerRepository.getMyVoices(token).map { ev ->
            VoiceProfile(
                ev.voiceId, ev.name, ev.voiceType,
                ev.gender, ev.description, ev.category,
                ev.language, ev.previewUrl
            )
        }
        // Null when the server no longer lists the saved id; then only the default voice name can
        // change.
        val saved = voices.find { it.voiceId == savedVoiceId }
        val defaultEv = voices.find { it.voiceId == "ZthjuvLPty3kTMaNKVKb" }
        withContext(Dispatchers.Main) {
            applyVoiceSelection(saved, voicePrefs, defaultEv, currentVoiceName, elevenLabsDefaultVoiceName, favoriteVoices)
        }
    } catch (e: Exception) { /* ошибки загрузки игнорируются */ }
}

/**
 * Takes the ElevenLabs default voice's name, and shows, stores and favours the saved voice when the
 * server still lists it.
 */
private fun applyVoiceSelection(
    saved: VoiceProfile?,
    voicePrefs: SharedPreferences,
    defaultEv: VoiceProfile?,
    currentVoiceName: MutableState<String>,
    elevenLabsDefaultVoiceName: MutableState<String>,
    favoriteVoices: MutableState<List<VoiceProfile>>
) {
    defaultEv?.let { elevenLabsDefaultVoiceName.value = it.name }
    if (saved != null) {
        currentVoiceName.value = saved.name
        voicePrefs.edit().putString("selected_voice_name", saved.name).apply()
        // Appends the saved voice only if its id is missing, so repeated loads keep the favourites
        // free of duplicates.
        if (favoriteVoices.value.none { it.voiceId == saved.voiceId }) favoriteVoices.value = favoriteVoices.value + saved
    }
}
