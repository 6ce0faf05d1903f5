/*
 * Lists the speech engines with display labels, a cloud flag and server ids; fromStoredName
 * restores a saved choice and allows cloud engines only when logged in.
 */
package com.NortaRel.ai.data.model

enum class TtsProvider {
    ELEVEN_LABS,
    SPEECH_KIT,
    LOCAL_DEVICE;

    val displayName: String
        get() = when (this) {
            ELEVEN_LABS -> "ElevenLabs"
            SPEECH_KIT -> "Yandex"
            LOCAL_DEVICE -> "Устройство"
        }

    val description: String
        get() = when (this) {
            ELEVEN_LABS -> "облачная AI-озвучка"
            SPEECH_KIT -> "Yandex SpeechKit"
            LOCAL_DEVICE -> "Системный TTS Android"
        }

    val isCloud: Boolean
        get() = this != LOCAL_DEVICE

    /**
     * Returns null for the on-device engine, which has no server id.
     */
    fun serverProviderId(): String? =
        when (this) {
            ELEVEN_LABS -> "elevenlabs"
            SPEECH_KIT -> "speechkit"
            LOCAL_DEVICE -> null
        }

    companion object {
        fun fromStoredName(value: String?, isLoggedIn: Boolean): TtsProvider {
            // Null, blank or unknown names, which make valueOf throw, all fall back to
            // LOCAL_DEVICE.
            val parsed = runCatching {
                if (value.isNullOrBlank()) LOCAL_DEVICE else valueOf(value)
            }.getOrDefault(LOCAL_DEVICE)
            // For example, a stored "SPEECH_KIT" while logged out yields LOCAL_DEVICE.
            return if (!isLoggedIn && parsed.isCloud) LOCAL_DEVICE else parsed
        }
    }
}
