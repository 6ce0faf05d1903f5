/*
 * Shows ReadingLanguages.ALL in a modal sheet. Each row is the shared flag-and-name row, plus a
 * check when its code matches readingLanguage's code.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.ReadingLanguages
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderColors

/**
 * Bottom sheet listing the reading languages (ReadingLanguages.ALL, original first); the current
 * one is checked. Picking one calls onSelect; the caller closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguagePickerSheet(
    readingLanguage: ReadingLanguage,
    onSelect: (ReadingLanguage) -> Unit,
    onDismiss: () -> Unit,
    rc: ReaderColors,
) {
    // The strings are handed to LanguageFlagRow for the language names.
    val s = LocalStrings.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = rc.surface) {
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            items(ReadingLanguages.ALL) { lang ->
                val sel = lang.code == readingLanguage.code
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(lang) }
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // SpaceBetween puts the name on the left and the check at the far right.
                    LanguageFlagRow(lang, s, sel, rc)
                    // Only the matching row gets a check; the others leave that space empty.
                    if (sel) CheckIcon(rc)
                }
            }
        }
    }
}
