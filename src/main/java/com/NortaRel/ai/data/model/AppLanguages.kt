/*
 * Keeps a fixed list of twelve languages and resolves a language code against it. Lookups never
 * fail, because unknown codes fall back to the first entry.
 */
package com.NortaRel.ai.data.model

object AppLanguages {
    /**
     * The order matters: fromCode falls back to index 0, so English must stay first.
     */
    val ALL = listOf(
        AppLanguage("en", "English", "🇺🇸", nameEnglish = "English"),
        AppLanguage("ru", "Русский", "🇷🇺", nameEnglish = "Russian"),
        AppLanguage("de", "Deutsch", "🇩🇪", nameEnglish = "German"),
        AppLanguage("fr", "Français", "🇫🇷", nameEnglish = "French"),
        AppLanguage("es", "Español", "🇪🇸", nameEnglish = "Spanish"),
        AppLanguage("it", "Italiano", "🇮🇹", nameEnglish = "Italian"),
        AppLanguage("bg", "Български", "🇧🇬", nameEnglish = "Bulgarian"),
        AppLanguage("zh-Hans", "中文", "🇨🇳", nameEnglish = "Chinese"),
        AppLanguage("ja", "日本語", "🇯🇵", nameEnglish = "Japanese"),
        AppLanguage("hi", "हिन्दी", "🇮🇳", nameEnglish = "Hindi"),
        AppLanguage("ar", "العربية", "🇸🇦", nameEnglish = "Arabic"),
        AppLanguage("he", "עברית", "🇮🇱", nameEnglish = "Hebrew"),
    )

    /**
     * Matches the code exactly and case-sensitively; for example "EN" or "zh" return English,
     * because neither equals "en" or "zh-Hans".
     */
    fun fromCode(code: String): AppLanguage = ALL.firstOrNull { it.code == code } ?: ALL[0]
}
