/*
 * Describes one selectable voice; only id and name are required, and the rest default to empty
 * strings and ElevenLabs.
 */
package com.NortaRel.ai.data.model

data class VoiceProfile(
    val voiceId: String,
    val name: String,
    val voiceType: String = "",
    val gender: String = "",
    val description: String = "",
    val category: String = "",
    val language: String = "",
    val previewUrl: String = "",
    val provider: TtsProvider = TtsProvider.ELEVEN_LABS
)
