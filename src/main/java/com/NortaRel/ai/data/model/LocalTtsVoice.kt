/*
 * Describes an on-device speech voice, with technicalName defaulting to id.
 */
package com.NortaRel.ai.data.model

data class LocalTtsVoice(
    val id: String,
    val displayName: String,
    val localeTag: String,
    val enginePackage: String?,
    val requiresNetwork: Boolean,
    val quality: Int,
    val latency: Int,
    val technicalName: String = id
) {
    /**
     * Maps to a LOCAL_DEVICE VoiceProfile, where requiresNetwork picks the Russian online-required
     * or offline description.
     */
    fun getProviderVoice(): VoiceProfile = VoiceProfile(
        voiceId = id,
        name = displayName,
        language = localeTag,
        description = if (requiresNetwork) "Требуется интернет" else "Офлайн",
        provider = TtsProvider.LOCAL_DEVICE
    )
}
