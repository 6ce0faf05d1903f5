/*
 * Holds a fixed catalogue of reading languages and resolves language codes against it. The
 * catalogue starts with a pseudo-entry meaning "the book's original language", then Russian, then
 * the other languages. fromCode scans ALL in order and falls back to ORIGINAL, so callers always
 * get a non-null entry even for unknown codes. isBookRussian is separate from the catalogue: it
 * classifies a book's own language tag, ignoring case and surrounding spaces.
 */
package com.NortaRel.ai.data.model

/**
 * Список языков чтения.
 * 55+ языков; первым идёт язык оригинала.
 */
object ReadingLanguages {

    /**
     * Its code "original" is not a real language tag. fromCode returns this entry both for that
     * code and for any code it cannot find.
     */
    val ORIGINAL = ReadingLanguage(
        code = "original",
        nameRu = "Язык оригинала",
        nameNative = "Original",
        flag = "📖"
    )

    /**
     * This is the same instance that is placed in ALL, so code that compares by reference against
     * RUSSIAN matches the entry fromCode("ru") returns.
     */
    val RUSSIAN = ReadingLanguage(
        code = "ru",
        nameRu = "Русский",
        nameNative = "Русский",
        flag = "🇷🇺"
    )

    /**
     * Order matters: fromCode returns the first match, so ORIGINAL at index 0 and RUSSIAN at index
     * 1 come before all the others. Codes are stored as exact lowercase tags without region
     * suffixes.
     */
    val ALL: List<ReadingLanguage> = listOf(
        ORIGINAL,
        RUSSIAN,
        ReadingLanguage("en", "Английский", "English", "🇺🇸"),
        ReadingLanguage("de", "Немецкий", "Deutsch", "🇩🇪"),
        ReadingLanguage("fr", "Французский", "Français", "🇫🇷"),
        ReadingLanguage("es", "Испанский", "Español", "🇪🇸"),
        ReadingLanguage("it", "Итальянский", "Italiano", "🇮🇹"),
        ReadingLanguage("pt", "Португальский", "Português", "🇵🇹"),
        ReadingLanguage("pl", "Польский", "Polski", "🇵🇱"),
        ReadingLanguage("uk", "Украинский", "Українська", "🇺🇦"),
        ReadingLanguage("be", "Белорусский", "Беларуская", "🇧🇾"),
        ReadingLanguage("cs", "Чешский", "Čeština", "🇨🇿"),
        ReadingLanguage("sk", "Словацкий", "Slovenčina", "🇸🇰"),
        ReadingLanguage("bg", "Болгарский", "Български", "🇧🇬"),
        ReadingLanguage("sr", "Сербский", "Српски", "🇷🇸"),
        ReadingLanguage("hr", "Хорватский", "Hrvatski", "🇭🇷"),
        ReadingLanguage("ro", "Румынский", "Română", "🇷🇴"),
        ReadingLanguage("hu", "Венгерский", "Magyar", "🇭🇺"),
        ReadingLanguage("nl", "Нидерландский", "Nederlands", "🇳🇱"),
        ReadingLanguage("sv", "Шведский", "Svenska", "🇸🇪"),
        ReadingLanguage("no", "Норвежский", "Norsk", "🇳🇴"),
        ReadingLanguage("da", "Датский", "Dansk", "🇩🇰"),
        ReadingLanguage("fi", "Финский", "Suomi", "🇫🇮"),
        ReadingLanguage("et", "Эстонский", "Eesti", "🇪🇪"),
        ReadingLanguage("lv", "Латышский", "Latviešu", "🇱🇻"),
        ReadingLanguage("lt", "Литовский", "Lietuvių", "🇱🇹"),
        ReadingLanguage("el", "Греческий", "Ελληνικά", "🇬🇷"),
        ReadingLanguage("tr", "Турецкий", "Türkçe", "🇹🇷"),
        ReadingLanguage("ar", "Арабский", "العربية", "🇸🇦"),
        ReadingLanguage("he", "Иврит", "עברית", "🇮🇱"),
        ReadingLanguage("fa", "Персидский", "فارسی", "🇮🇷"),
        ReadingLanguage("hi", "Хинди", "हिन्दी", "🇮🇳"),
        ReadingLanguage("bn", "Бенгальский", "বাংলা", "🇧🇩"),
        ReadingLanguage("ur", "Урду", "اردو", "🇵🇰"),
        ReadingLanguage("zh", "Китайский", "中文", "🇨🇳"),
        ReadingLanguage("ja", "Японский", "日本語", "🇯🇵"),
        ReadingLanguage("ko", "Корейский", "한국어", "🇰🇷"),
        ReadingLanguage("vi", "Вьетнамский", "Tiếng Việt", "🇻🇳"),
        ReadingLanguage("th", "Тайский", "ภาษาไทย", "🇹🇭"),
        ReadingLanguage("id", "Индонезийский", "Bahasa Indonesia", "🇮🇩"),
        ReadingLanguage("ms", "Малайский", "Bahasa Melayu", "🇲🇾"),
        ReadingLanguage("ka", "Грузинский", "ქართული", "🇬🇪"),
        ReadingLanguage("hy", "Армянский", "Հայերեն", "🇦🇲"),
        ReadingLanguage("az", "Азербайджанский", "Azərbaycan", "🇦🇿"),
        ReadingLanguage("kk", "Казахский", "Қазақша", "🇰🇿"),
        ReadingLanguage("uz", "Узбекский", "O'zbek", "🇺🇿"),
        ReadingLanguage("tk", "Туркменский", "Türkmen", "🇹🇲"),
        ReadingLanguage("ky", "Киргизский", "Кыргызча", "🇰🇬"),
        ReadingLanguage("tg", "Таджикский", "Тоҷикӣ", "🇹🇯"),
        ReadingLanguage("mn", "Монгольский", "Монгол", "🇲🇳"),
        ReadingLanguage("sw", "Суахили", "Kiswahili", "🇰🇪"),
        ReadingLanguage("af", "Африкаанс", "Afrikaans", "🇿🇦"),
        ReadingLanguage("sq", "Албанский", "Shqip", "🇦🇱"),
        ReadingLanguage("mk", "Македонский", "Македонски", "🇲🇰"),
        ReadingLanguage("sl", "Словенский", "Slovenščina", "🇸🇮"),
        ReadingLanguage("ca", "Каталанский", "Català", "🏴󠁥󠁳󠁣󠁴󠁿"),
        ReadingLanguage("la", "Латынь", "Latina", "🏛️"),
        ReadingLanguage("eo", "Эсперанто", "Esperanto", "🌍"),
    )

    /**
     * The match is exact and case-sensitive, with no trimming or region stripping. For example,
     * "de" gives the German entry, but "DE", "de-AT" and "" all give ORIGINAL.
     */
    fun fromCode(code: String): ReadingLanguage =
        ALL.firstOrNull { it.code == code } ?: ORIGINAL

    /** Книга на русском: код "ru", "rus" или "ru-*". */
    fun isBookRussian(bookLanguage: String?): Boolean {
        // Null, empty or whitespace-only input counts as not Russian.
        if (bookLanguage.isNullOrBlank()) return false
        // Kotlin's lowercase() uses the root locale, so the result does not depend on the device
        // language. For example, " RU-ru " becomes "ru-ru", which then matches the "ru-" prefix.
        val l = bookLanguage.lowercase().trim()
        // The hyphen is required in the prefix: "russian" gives false, while "ru", "rus" and
        // "ru-by" give true.
        return l == "ru" || l == "rus" || l.startsWith("ru-")
    }
}
