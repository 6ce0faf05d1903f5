/*
 * Turns reading-language codes into Java locales and prepares text-to-speech voice lists for them:
 * filterForLocale removes duplicates, keeps voices of the target language and orders them,
 * withDisplayNames labels every voice, and chooseSavedOrFallback picks one. The object holds no
 * state between calls.
 */
package com.NortaRel.ai.data.repository

import com.NortaRel.ai.data.model.LocalTtsVoice
import com.NortaRel.ai.data.model.ReadingLanguage
import java.util.Locale

object LocalTtsVoiceSelector {

    /**
     * The code is lowercased with Locale.US, so "EN" also maps to Locale.US; "original" counts as
     * Russian, and any unknown code falls back to the device default locale.
     */
    fun localeFor(code: String): Locale = when (code.lowercase(Locale.US)) {
        "ru", "original" -> Locale("ru", "RU")
        "en" -> Locale.US
        "de" -> Locale.GERMANY
        "fr" -> Locale.FRANCE
        "es" -> Locale("es", "ES")
        "it" -> Locale.ITALY
        "pl" -> Locale("pl", "PL")
        "uk" -> Locale("uk", "UA")
        "bg" -> Locale("bg", "BG")
        "sr" -> Locale("sr", "RS")
        "pt" -> Locale("pt", "PT")
        "nl" -> Locale("nl", "NL")
        "sv" -> Locale("sv", "SE")
        "cs" -> Locale("cs", "CZ")
        "ar" -> Locale("ar")
        "zh" -> Locale.SIMPLIFIED_CHINESE
        "ja" -> Locale.JAPAN
        "ko" -> Locale.KOREA
        "tr" -> Locale("tr", "TR")
        else -> Locale.getDefault()
    }

    fun localeFor(language: ReadingLanguage): Locale = localeFor(language.code)

    fun filterForLocale(voices: List<LocalTtsVoice>, locale: Locale): List<LocalTtsVoice> {
        val exactTag = locale.toLanguageTag()
        // Only the language part is compared, so for en-US an en-GB voice is still kept.
        val targetLanguage = locale.language

        return voices
            .distinctBy { "${it.enginePackage.orEmpty()}|${it.id}|${it.localeTag}" }
            .filter { voice ->
                val voiceLocale = Locale.forLanguageTag(voice.localeTag)
                voiceLocale.language.equals(targetLanguage, ignoreCase = true)
            }
            .sortedWith(
                compareByDescending<LocalTtsVoice> {
                    // Sorting descending on a Boolean puts exact tag matches first, e.g. en-US
                    // before en-GB, then by name and id.
                    it.localeTag.equals(exactTag, ignoreCase = true)
                }.thenBy { it.displayName }.thenBy { it.id },
            )
    }

    fun withDisplayNames(voices: List<LocalTtsVoice>, locale: Locale): List<LocalTtsVoice> {
        // One running counter per language label, so numbering follows input order.
        val grouped = linkedMapOf<String, Int>()
        return voices.map { voice ->
            if (isHumanReadable(voice.id)) {
                // Readable ids are shown as they are and use up no number.
                voice.copy(displayName = voice.id)
            } else {
                // The language name is in Russian with a capital first letter; a blank name falls
                // back to the target locale's language, then to "Системный".
                val languagePart = Locale.forLanguageTag(voice.localeTag)
                    .getDisplayLanguage(Locale("ru"))
                    .replaceFirstChar { character ->
                        if (character.isLowerCase()) character.titlecase(Locale("ru")) else character.toString()
                    }
                    .ifBlank { locale.getDisplayLanguage(Locale("ru")).ifBlank { "Системный" } }
                // Two unreadable German voices become "<German name> голос 1" and "голос 2".
                val index = (grouped[languagePart] ?: 0) + 1
                grouped[languagePart] = index
                voice.copy(displayName = "$languagePart голос $index")
            }
        }
    }

    /**
     * A null or unknown saved id yields the first voice; an empty list yields null.
     */
    fun chooseSavedOrFallback(
        voices: List<LocalTtsVoice>,
        savedVoiceId: String?,
    ): LocalTtsVoice? = voices.firstOrNull { it.id == savedVoiceId } ?: voices.firstOrNull()

    // A voice id counts as readable when it is short, has at most one separator,
    // is not a private-use locale tag, contains a letter and no control characters.
    private fun isHumanReadable(name: String): Boolean {
        if (name.length > 32) return false
        // "en_US" has one separator and passes; "en-US-voice" has two and fails.
        if (name.count { it == '-' || it == '_' } >= 2) return false
        if (name.contains("-x-", ignoreCase = true)) return false
        if (name.none { it.isLetter() }) return false
        return name.none { it.isISOControl() }
    }
}
