/*
 * Adds a bookmark for a long-pressed paragraph, persists the list through saveBookmarks and raises
 * the toast flag, then closes the long-press menu in every case.
 */
package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Добавляет закладку на параграфе (если её ещё нет), показывает toast, сбрасывает long-press. */
private class ReaderContentBookmarkToggle(
    private val paragraph: String,
    private val bookmarks: SnapshotStateList<Bookmark>,
    private val index: Int,
    private val bmPrefs: SharedPreferences,
    private val showBookmarkToast: MutableState<Boolean>,
    private val longPressedParaIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // A 120-character paragraph gives its first 50 characters with trailing spaces trimmed
        // plus an ellipsis; a 30-character one is kept whole.
        val preview = paragraph.take(50).trimEnd() + if (paragraph.length > 50) "…" else ""
        // A second bookmark on the same index is skipped, with no save and no toast.
        if (bookmarks.none { it.paragraphIndex == index }) {
            bookmarks.add(Bookmark(index, preview))
            saveBookmarks(bookmarks, bmPrefs)
            showBookmarkToast.value = true
        }
        longPressedParaIndex.intValue = -1
    }
}
