/*
 * Defines the built-in voice profiles: an ElevenLabs default, a Russian SpeechKit default, an
 * on-device placeholder and a fixed SpeechKit catalogue of 14 voices, 12 Russian and 2 English.
 * All are values built once when the object is first used, so callers read them directly with no
 * setup. In the catalogue, voiceId "jane" appears twice, once with language "ru" and once with
 * "en", so a lookup by voiceId alone is ambiguous and needs the language as well. Every catalogue
 * description is Russian display text, including the English voices.
 */
package com.NortaRel.ai.data.model

object DefaultVoices {
    /**
     * Opaque ElevenLabs voice identifier, referenced here only by DEFAULT_PROFILE. As a const it
     * is inlined at compile time wherever it is used.
     */
    const val SINGLE_VOICE_ID = "ZthjuvLPty3kTMaNKVKb"
    const val DEFAULT_VOICE_NAME = "Peter"
    
    /**
     * Only voiceId, name and provider are set; language and gender take VoiceProfile's own defaults.
     */
    val DEFAULT_PROFILE = VoiceProfile(
        voiceId = SINGLE_VOICE_ID,
        name = DEFAULT_VOICE_NAME,
        provider = TtsProvider.ELEVEN_LABS
    )

    /**
     * Same id as the Ermil entry in SPEECHKIT_VOICES, so the SpeechKit default is also one of the
     * catalogue voices, though this profile carries no description.
     */
    const val SPEECHKIT_VOICE_ID = "ermil"
    const val SPEECHKIT_VOICE_NAME = "Ermil"
    /**
     * Sets language "ru" and gender "male" explicitly, matching the catalogue's Ermil entry,
     * rather than taking VoiceProfile's defaults as DEFAULT_PROFILE does.
     */
    val SPEECHKIT_DEFAULT_PROFILE = VoiceProfile(
        voiceId = SPEECHKIT_VOICE_ID,
        name = SPEECHKIT_VOICE_NAME,
        language = "ru",
        gender = "male",
        provider = TtsProvider.SPEECH_KIT
    )

    // Системный голос устройства.
    val LOCAL_DEVICE_PROFILE = VoiceProfile(
        voiceId = "local_device_default",
        name = "Системный голос",
        provider = TtsProvider.LOCAL_DEVICE
    )

    // Каталог голосов Yandex SpeechKit.
    val SPEECHKIT_VOICES = listOf(
        VoiceProfile(voiceId = "alena",  name = "Alena",  gender = "female", language = "ru",
            description = "Дружелюбная, нейтральная · v1+v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "dasha",  name = "Dasha",  gender = "female", language = "ru",
            description = "Молодая, энергичная · только v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "julia",  name = "Julia",  gender = "female", language = "ru",
            description = "Чёткая, деловая · только v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "lera",   name = "Lera",   gender = "female", language = "ru",
            description = "Мягкая, спокойная · только v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "masha",  name = "Masha",  gender = "female", language = "ru",
            description = "Тёплая, выразительная · только v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "marina", name = "Marina", gender = "female", language = "ru",
            description = "Естественная речь · v1+v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "jane",   name = "Jane",   gender = "female", language = "ru",
            description = "Эмоциональная · v1+v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "omazh",  name = "Omazh",  gender = "female", language = "ru",
            description = "Нейтральная, ровная · v1+v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "filipp", name = "Filipp", gender = "male",   language = "ru",
            description = "Чёткий, уверенный · v1+v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "ermil",  name = "Ermil",  gender = "male",   language = "ru",
            description = "Спокойный, насыщенный · v1+v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "zahar",  name = "Zahar",  gender = "male",   language = "ru",
            description = "Низкий, выразительный · v1+v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "anton",  name = "Anton",  gender = "male",   language = "ru",
            description = "Деловой, чёткий · только v3", provider = TtsProvider.SPEECH_KIT),

        // English
        VoiceProfile(voiceId = "jane",   name = "Jane (EN)", gender = "female", language = "en",
            description = "Чёткая, нейтральная · v1+v3", provider = TtsProvider.SPEECH_KIT),
        VoiceProfile(voiceId = "john",   name = "John",   gender = "male",   language = "en",
            description = "Нейтральный, профессиональный · v1+v3", provider = TtsProvider.SPEECH_KIT),
    )
}
