package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.PdfReaderViewModel

@Composable
internal fun ColumnScope.PageSheetContent(
    page: Int, rc: ReaderColors, bmPrefs: SharedPreferences,
    vm: PdfReaderViewModel, authRepository: AuthRepository,
    bookmarks: SnapshotStateList<Bookmark>,
    longPressedPage: MutableIntState,
    showPlayer: MutableState<Boolean>,
    showAuthRequiredDialog: MutableState<Boolean>
) {
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Pages are zero-based internally. For example, page 0 is shown as "Страница 1".
        Text("Страница ${page + 1}", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = rc.secondaryText, fontSize = 13.sp)
        LongPressAction(icon = Icons.Filled.BookmarkAdd, label = "Добавить закладку", rc = rc) { addBookmarkAction(bookmarks, page, bmPrefs, longPressedPage) }
        LongPressAction(icon = Icons.Filled.PlayCircleOutline, label = "Читать отсюда", rc = rc) { readAloudAction(vm, page, longPressedPage, showPlayer) }
        LongPressAction(icon = Icons.Filled.Refresh, label = "Регенерация", rc = rc) { regenerateAction(authRepository, vm, page, showAuthRequiredDialog, longPressedPage) }
    }
}

private fun addBookmarkAction(bookmarks: SnapshotStateList<Bookmark>, page: Int, bmPrefs: SharedPreferences, longPressedPage: MutableIntState) {
    // A bookmark is added only if no existing bookmark has this page as its paragraphIndex, so
    // repeated taps never create duplicates. Prefs are rewritten only when the list actually
    // changed.
    if (bookmarks.none { it.paragraphIndex == page }) { bookmarks.add(Bookmark(page, "Стр. ${page + 1}")); saveBookmarks(bookmarks, bmPrefs) }
    // Reset to -1 whether or not a bookmark was added, since -1 matches none of the zero-based
    // pages.
    longPressedPage.intValue = -1
}

private fun readAloudAction(vm: PdfReaderViewModel, page: Int, longPressedPage: MutableIntState, showPlayer: MutableState<Boolean>) {
    // The long-press is cleared and the player shown before narration starts at this page.
    longPressedPage.intValue = -1; showPlayer.value = true; vm.startNarration(page)
}

private fun regenerateAction(authRepository: AuthRepository, vm: PdfReaderViewModel, page: Int, showAuthRequiredDialog: MutableState<Boolean>, longPressedPage: MutableIntState) {
    // Regeneration is offered only to logged-in users. Otherwise the auth-required dialog is
    // raised instead, and the page is left untouched.
    if (authRepository.isLoggedIn()) vm.regeneratePage(page) else showAuthRequiredDialog.value = true
    longPressedPage.intValue = -1
}

// ─── "Generate all" confirmation dialog ──────────────────────────────────────────

private fun dismissAllConfirm(showAllConfirm: MutableState<Boolean>) { showAllConfirm.value = false }

@Composable private fun GenerateAllButton(vm: PdfReaderViewModel, showAllConfirm: MutableState<Boolean>, rc: ReaderColors) {
    TextButton(onClick = { generateAllAction(vm, showAllConfirm) }) { Text("Озвучить", color = rc.primary) }
}

private fun generateAllAction(vm: PdfReaderViewModel, showAllConfirm: MutableState<Boolean>) {
    // The confirmation is closed before background generation of the whole book starts.
    showAllConfirm.value = false; vm.startBackgroundBookGeneration()
}

@Composable private fun CancelAllButton(showAllConfirm: MutableState<Boolean>) {
    TextButton(onClick = { cancelAllAction(showAllConfirm) }) { Text("Отмена") }
}

private fun cancelAllAction(showAllConfirm: MutableState<Boolean>) { showAllConfirm.value = false }

@Composable private fun AllPagesInfoText(pageCount: State<Int>) {
    // Reads the current page count from state, so the figure follows updates to it.
    Text("Все ${pageCount.value} стр. будут обработаны в фоне: извлечение текста, распознавание страниц-картинок (OCR) и синтез речи. Это может занять время и списать средства с баланса.")
}
