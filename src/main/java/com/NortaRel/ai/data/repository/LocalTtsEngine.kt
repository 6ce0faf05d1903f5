/*
 * Declares an on-device speech engine: per-locale voice listing, suspending initialisation with a
 * Result, speaking by utterance id, voice preview and selection, stop and shutdown.
 */
package com.NortaRel.ai.data.repository

import com.NortaRel.ai.data.model.LocalTtsVoice
import java.util.Locale

interface LocalTtsEngine {
    fun getAvailableVoices(locale: Locale): List<LocalTtsVoice>
    suspend fun initialize(): Result<Unit>
    fun speak(text: String, utteranceId: String)
    fun stop()
    fun preview(voiceId: String, text: String)
    fun selectVoice(voiceId: String): Result<Unit>
    fun shutdown()
}
