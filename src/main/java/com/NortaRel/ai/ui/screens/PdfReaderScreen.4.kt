package com.NortaRel.ai.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.BookMeta
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel

// Top bar of the reader: a back button, the title and author, and the action buttons,
// followed by the animated settings panel.
@Composable
private fun ReaderTopBarContent(
    vm: PdfReaderViewModel,
    onShowSystemUI: () -> Unit,
    onBack: () -> Unit,
    rc: ReaderColors,
    title: State<String>,
    bookMeta: State<BookMeta?>,
    showBookmarks: MutableState<Boolean>,
    showTopBar: MutableState<Boolean>,
    showContents: MutableState<Boolean>,
    chapters: State<List<PdfChapterInfo>>,
    showSettings: MutableState<Boolean>,
    showBookInfo: MutableState<Boolean>,
    readingMode: MutableState<String>,
) {
    Column {
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The position is saved before onBack runs, so it is recorded while the reader is
            // still on screen; system UI is restored before navigating away.
            IconButton(onClick = { vm.saveReadingPosition(); onShowSystemUI(); onBack() }) {
                Text("←", color = rc.text, fontSize = 22.sp)
            }
            // weight(1f) gives the title column whatever width the fixed buttons leave, and
            // maxLines = 1 keeps long text from growing the bar.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title.value, color = rc.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // A null bookMeta, a null author or a blank author shows no second line, only the
                // title.
                bookMeta.value?.author?.takeIf { it.isNotBlank() }?.let { author ->
                    Text(author, color = rc.secondaryText, fontSize = 12.sp, maxLines = 1)
                }
            }
            IconButton(onClick = { showBookmarks.value = true; showTopBar.value = true }) {
                Text("🔖", fontSize = 20.sp, textAlign = TextAlign.Center)
            }
            // Disabled while the chapter list is empty, so the contents sheet never opens with
            // nothing to list.
            IconButton(onClick = { showContents.value = true; showTopBar.value = true }, enabled = chapters.value.isNotEmpty()) {
                Text("☰", color = rc.text, fontSize = 22.sp)
            }
            IconButton(onClick = { showSettings.value = true }) {
                Text("🎨", fontSize = 20.sp, textAlign = TextAlign.Center)
            }
            IconButton(onClick = { showBookInfo.value = true; showTopBar.value = true }) {
                Text("Aa", color = rc.text, fontSize = 16.sp)
            }
        }
        AnimatedVisibility(showSettings.value) {
            // Picking a mode both stores it and closes the panel.
            SettingsPanel(colors = rc, selectedMode = readingMode.value,
                onModeSelected = { readingMode.value = it; showSettings.value = false }
            )
        }
    }
}
