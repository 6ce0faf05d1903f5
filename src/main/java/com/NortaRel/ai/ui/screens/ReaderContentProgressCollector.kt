/*
 * Collects paragraph indexes, storing each as lastPara in the reading preferences and reporting
 * the fraction read to onProgressUpdate.
 */
package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.State
import androidx.core.content.edit
import kotlinx.coroutines.flow.FlowCollector

/** Сохраняет прогресс чтения при смене индекса параграфа и сообщает долю прочитанного через onProgressUpdate. */
private class ReaderContentProgressCollector(
    private val readingPrefs: SharedPreferences?,
    private val onProgressUpdate: (Float) -> Unit,
    private val displayParagraphs: State<List<String>>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        readingPrefs!!.edit { putInt("lastPara", value) }
        val total = displayParagraphs.value.size
        // An empty list skips the report and so avoids dividing by zero; index 5 of 20 paragraphs
        // reports 0.25.
        if (total > 0) onProgressUpdate(value.toFloat() / total)
    }
}
