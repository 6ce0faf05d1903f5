package com.NortaRel.ai.data.repository

/**
 * Текущий язык приложения, доступный во время работы.
 * Пустое значение заменяется на "en".
 */
object AppLanguageRuntime {

    /**
     * Volatile so a tag set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var languageTag: String = "en"

    fun setLanguageTag(value: String) {
        languageTag = value.ifBlank { "en" }
    }

    fun currentLanguageTag(): String = languageTag
}
