/*
 * Wraps the reader's Compose state holders in one-line getters and setters that take the holder as
 * an argument, so these functions keep no state and touch only the holder they are given. A setter
 * writes the holder's value, which Compose observes, so composables that read the same holder
 * recompose. The caller owns each holder and must pass the same instance to the readers and
 * writers for a change to be seen.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.TtsProvider

// Reads and writes of the reader's state holders, used by the reader screen's helper functions.

internal fun setShowBookmarkToast(showBookmarkToast: MutableState<Boolean>, value: Boolean) { showBookmarkToast.value = value }
/**
 * Reads intValue from a MutableIntState, so the index is returned as a plain Int with no boxing.
 */
internal fun getLongPressedParaIndex(longPressedParaIndex: MutableIntState): Int = longPressedParaIndex.intValue
internal fun getLongPressedReadFromIndex(longPressedReadFromIndex: MutableIntState): Int = longPressedReadFromIndex.intValue
internal fun setPendingNarrationPage(pendingNarrationPage: MutableIntState, value: Int) { pendingNarrationPage.intValue = value }
internal fun setShowTopBar(showTopBar: MutableState<Boolean>, value: Boolean) { showTopBar.value = value }
internal fun setShowBookmarks(showBookmarks: MutableState<Boolean>, value: Boolean) { showBookmarks.value = value }
internal fun setShowContents(showContents: MutableState<Boolean>, value: Boolean) { showContents.value = value }
internal fun setShowBookInfo(showBookInfo: MutableState<Boolean>, value: Boolean) { showBookInfo.value = value }
/**
 * Returns the same value as showSettingsOf, so either can be used.
 */
internal fun getShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value
internal fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) { showSettings.value = value }
internal fun showSettingsOf(showSettings: MutableState<Boolean>): Boolean = showSettings.value
internal fun setShowLangMenu(showLangMenu: MutableState<Boolean>, value: Boolean) { showLangMenu.value = value }
internal fun setShowLangDropdown(showLangDropdown: MutableState<Boolean>, value: Boolean) { showLangDropdown.value = value }
/**
 * Stores the value as given, with no clamping, so the caller must keep it in range.
 */
internal fun setBrightness(brightness: MutableFloatState, value: Float) { brightness.floatValue = value }
internal fun readerFontOf(readerFont: MutableState<ReaderFont>): ReaderFont = readerFont.value
internal fun setReaderFont(readerFont: MutableState<ReaderFont>, font: ReaderFont) { readerFont.value = font }
internal fun getReadingMode(readingMode: MutableState<ReadingMode>): ReadingMode = readingMode.value
internal fun setReadingMode(readingMode: MutableState<ReadingMode>, mode: ReadingMode) { readingMode.value = mode }
/**
 * Unlike the index holders above, this holder is a MutableState<Int>, so the value is boxed.
 */
internal fun setSyncParaIndex(syncParaIndex: MutableState<Int>, value: Int) { syncParaIndex.value = value }
internal fun getCurrentPageFirstPara(currentPageFirstPara: MutableIntState): Int = currentPageFirstPara.intValue
internal fun bookTitleOf(bookTitle: State<String>): String = bookTitle.value
/**
 * Passes null straight through, so the caller must handle a book that has no metadata.
 */
internal fun bookMetaOf(bookMeta: State<BookMeta?>): BookMeta? = bookMeta.value
internal fun selectedLanguage(localLang: MutableState<ReadingLanguage>): ReadingLanguage = localLang.value
internal fun setSelectedLanguage(localLang: MutableState<ReadingLanguage>, lang: ReadingLanguage) { localLang.value = lang }
internal fun backgroundGenerationLocalProvider(localProvider: MutableState<TtsProvider>): TtsProvider = localProvider.value
/**
 * Reads the same kind of holder as selectedLanguage. When both are given the same localLang, a
 * change made through setSelectedLanguage also changes what this returns.
 */
internal fun backgroundGenerationLocalLang(localLang: MutableState<ReadingLanguage>): ReadingLanguage = localLang.value
