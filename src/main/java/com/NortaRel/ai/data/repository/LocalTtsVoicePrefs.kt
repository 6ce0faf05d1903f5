/*
 * Stores a chosen local voice per locale tag in private preferences under three tag-derived keys:
 * id, the voice's locale and its engine package; only the id is read back.
 */
package com.NortaRel.ai.data.repository

import android.content.Context
import com.NortaRel.ai.data.model.LocalTtsVoice

object LocalTtsVoicePrefs {
    private const val PREFS = "tts_prefs"

    /**
     * For tag en-US the key is local_tts_voice_en-US, and the other two add _locale and _engine.
     */
    fun voiceKey(localeTag: String) = "local_tts_voice_$localeTag"
    fun localeKey(localeTag: String) = "local_tts_voice_${localeTag}_locale"
    fun engineKey(localeTag: String) = "local_tts_voice_${localeTag}_engine"

    fun save(context: Context, localeTag: String, voice: LocalTtsVoice) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(voiceKey(localeTag), voice.id)
            .putString(localeKey(localeTag), voice.localeTag)
            .putString(engineKey(localeTag), voice.enginePackage)
            .apply()
    }

    fun savedVoiceId(context: Context, localeTag: String): String? {
        // Returns null when no voice was saved for this tag.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(voiceKey(localeTag), null)
    }
}
