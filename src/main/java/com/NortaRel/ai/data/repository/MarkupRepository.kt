/*
 * Produces display text for a book's paragraphs by normalizing them, translating them, or passing
 * them through, and caches the results on disk for each book and reading language.
 * normalizeFirstFragment tries the cache first, reading it back through loadNormalized and
 * loadNormalizedMap, and only falls back to processSlice on a miss. normalizeFragment always goes
 * to processSlice. processSlice chooses between AiServerRepository normalization and
 * translateParagraphs from the reading language code and whether the book is Russian. Cache files
 * live under filesDir/normalized, named by cacheFileName, and saveNormalized writes them for the
 * loaders to read.
 */
package com.NortaRel.ai.data.repository

import android.content.Context
import android.util.Log
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.ReadingLanguages
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Нормализация с кэшированием на диск.
 */
object MarkupRepository {

    private const val TAG = "MarkupRepository"
    /**
     * Paragraph count returned by normalizeFirstFragment; with startIndex 10 it covers paragraphs
     * 10 to 14.
     */
    private const val FIRST_FRAGMENT = 5
    /**
     * Default fragment size for normalizeFragment.
     */
    private const val BG_FRAGMENT = 20

    /**
     * Checks only that the Russian cache file exists, so caches for other reading languages are
     * ignored and an empty file still counts.
     */
    fun hasNormalized(context: Context, bookPath: String): Boolean =
        File(File(context.filesDir, "normalized"),
            cacheFileName(bookPath, ReadingLanguages.RUSSIAN)).exists()

    /** Сохранить нормализованные абзацы в кэш-файл (индекс\tтекст на строку) */
    fun saveNormalized(
        context: Context,
        bookPath: String,
        normalized: Map<Int, String>,
        readingLanguage: ReadingLanguage = ReadingLanguages.RUSSIAN,
    ) {
        try {
            // mkdirs creates the directory on the first save; any failure here or in writing is
            // only logged.
            val dir = File(context.filesDir, "normalized").also { it.mkdirs() }
            val file = File(dir, cacheFileName(bookPath, readingLanguage))
            // Overwrites the whole file with lines sorted by index, escaping newlines so each
            // paragraph stays on one line; {2:"a\nb", 0:"c"} is written as "0\tc" then "2\ta\\nb".
            file.writeText(
                normalized.entries
                    .sortedBy { it.key }
                    .joinToString("\n") { "${it.key}\t${it.value.replace("\n", "\\n")}" }
            )
        } catch (e: Exception) { Log.e(TAG, "saveNormalized error", e) }
    }

    suspend fun normalizeFirstFragment(
        context: Context,
        accessToken: String,
        provider: NormalizationProvider,
        bookPath: String,
        paragraphs: List<String>,
        startIndex: Int,
        readingLanguage: ReadingLanguage = ReadingLanguages.RUSSIAN,
        bookLanguage: String? = null,
    ): List<String> = withContext(Dispatchers.IO) {
        // OFF skips both the cache and the server and returns the raw slice.
        if (provider == NormalizationProvider.OFF) return@withContext paragraphs.drop(startIndex).take(FIRST_FRAGMENT)
        val disk = loadNormalized(context, bookPath, readingLanguage)
        if (disk != null) {
            val slice = disk.drop(startIndex).take(FIRST_FRAGMENT)
            // loadNormalized turns missing or blank entries into "", so a gap anywhere in the
            // requested range forces fresh processing instead of returning partial text.
            if (slice.isNotEmpty() && slice.none { it.isBlank() }) {
                Log.d(TAG, "Using cached text for lang=${readingLanguage.code}")
                return@withContext slice
            }
        }
        // Fresh results are not saved here; a caller must pass them to saveNormalized for later
        // cache hits.
        val slice = paragraphs.drop(startIndex).take(FIRST_FRAGMENT)
        // A startIndex at or past the end of the list yields an empty result without any server
        // call.
        if (slice.isEmpty()) return@withContext emptyList()
        processSlice(slice, startIndex, readingLanguage, bookLanguage, provider, accessToken)
    }

    suspend fun normalizeFragment(
        accessToken: String,
        provider: NormalizationProvider,
        paragraphs: List<String>,
        startIndex: Int,
        size: Int = BG_FRAGMENT,
        readingLanguage: ReadingLanguage = ReadingLanguages.RUSSIAN,
        bookLanguage: String? = null,
    ): List<String> = withContext(Dispatchers.IO) {
        // Unlike the first fragment, this path never reads the cache.
        if (provider == NormalizationProvider.OFF) return@withContext paragraphs.drop(startIndex).take(size)
        val slice = paragraphs.drop(startIndex).take(size)
        if (slice.isEmpty()) return@withContext emptyList()
        processSlice(slice, startIndex, readingLanguage, bookLanguage, provider, accessToken)
    }

    internal suspend fun processSlice(
        slice: List<String>,
        startIndex: Int,
        readingLanguage: ReadingLanguage,
        bookLanguage: String?,
        provider: NormalizationProvider,
        accessToken: String,
    ): List<String> {
        val bookIsRussian = ReadingLanguages.isBookRussian(bookLanguage)
        // Every provider other than YANDEX_GPT maps to "openai", including OFF if processSlice is
        // called directly.
        val aiProvider = when (provider) {
            NormalizationProvider.YANDEX_GPT -> "yandexgpt"
            else -> "openai"
        }

        // Branch order matters: "original" is tested first, "ru" is split by the book's language,
        // and any other code gets translation only, even for a Russian book.
        return when {
            // Режим оригинал
            readingLanguage.code == "original" -> {
                if (bookIsRussian) normalizeOnly(slice, startIndex, aiProvider, accessToken)
                else slice  // Книга не на русском → без нормализации, как есть
            }
            // Режим русский, книга на русском → нормализация
            readingLanguage.code == "ru" && bookIsRussian ->
                normalizeOnly(slice, startIndex, aiProvider, accessToken)
            // Режим русский, книга НЕ на русском → перевод + нормализация
            readingLanguage.code == "ru" && !bookIsRussian -> {
                // The translated list keeps its order, so normalizing it with the same startIndex
                // keeps indices aligned with the source paragraphs.
                val translated = translateParagraphs(
                    accessToken, slice, "ru", bookLanguage
                )
                Log.d(TAG, "Translated to RU, now normalizing...")
                normalizeOnly(translated, startIndex, aiProvider, accessToken)
            }
            // Другой язык чтения → чистый перевод
            else ->
                translateParagraphs(
                    accessToken, slice, readingLanguage.code, bookLanguage
                )
        }
    }

    private suspend fun normalizeOnly(
        slice: List<String>, startIndex: Int, provider: String, accessToken: String,
    ): List<String> {
        return AiServerRepository.normalize(accessToken, slice, startIndex, provider)
    }

    internal fun loadNormalized(
        context: Context,
        bookPath: String,
        readingLanguage: ReadingLanguage,
    ): List<String>? {
        // Returns null both when no file exists and when the parsed map is empty.
        val map = loadNormalizedMap(context, bookPath, readingLanguage) ?: return null
        if (map.isEmpty()) return null
        // max() cannot fail here because the empty case returned above.
        val maxIdx = map.keys.max()
        // Turns the sparse map into a dense list from index 0; {0:"a", 2:"c"} becomes ["a", "",
        // "c"].
        return (0..maxIdx).map { map[it]?.ifBlank { null } ?: "" }
    }

    /** Загрузить нормализованные абзацы из кэш-файла */
    fun loadNormalizedMap(
        context: Context,
        bookPath: String,
        readingLanguage: ReadingLanguage = ReadingLanguages.RUSSIAN,
    ): Map<Int, String>? {
        return try {
            // Uses the same path as saveNormalized, so the reading language must match the one
            // used for saving.
            val file = File(File(context.filesDir, "normalized"),
                cacheFileName(bookPath, readingLanguage))
            if (!file.exists()) return null
            val map = mutableMapOf<Int, String>()
            // Split at \n alone: only \n is escaped on save, so a \r stays inside its paragraph.
            file.readText().split('\n').forEach { line ->
                val tab = line.indexOf('\t')
                // Skips lines with no tab, with an empty index, or with a non-numeric index; a
                // repeated index keeps the last value.
                if (tab > 0) {
                    val idx = line.substring(0, tab).toIntOrNull() ?: return@forEach
                    // Only the first tab separates index from text, so tabs inside a paragraph
                    // survive.
                    map[idx] = line.substring(tab + 1).replace("\\n", "\n")
                }
            }
            // Read errors also yield null, without logging, just like a missing file.
            map.ifEmpty { null }
        } catch (e: Exception) { null }
    }

    fun clearCache(context: Context, bookPath: String, readingLanguage: ReadingLanguage) {
        // Deleting a file that does not exist is not an error and changes nothing.
        try { File(File(context.filesDir, "normalized"),
            cacheFileName(bookPath, readingLanguage)).delete() }
        catch (e: Exception) { Log.e(TAG, "clearCache error", e) }
    }

    private fun cacheFileName(bookPath: String, readingLanguage: ReadingLanguage): String {
        val safeLang = if (readingLanguage.code == "original") {
            "orig"
        } else {
            readingLanguage.code.replace("-", "_")
        }
        // Uses only the book's base name; "/books/War.fb2" with code "pt-BR" gives
        // "War_pt_BR_normalized.txt".
        return "${File(bookPath).nameWithoutExtension}_${safeLang}_normalized.txt"
    }
}
