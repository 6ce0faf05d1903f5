package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.theme.ReaderTheme
import com.NortaRel.ai.ui.theme.NortaRelTheme
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import com.NortaRel.ai.ui.viewmodel.ReaderViewModelFactory

private val TtsProviderButtonWidth = 136.dp

// Reader screen composable: holds the reader theme state and wires it into the reader content.
@Composable
fun ReaderScreen(
    bookPath: String,
    onBack: () -> Unit,
    onProgressUpdate: (Float) -> Unit = {},
    onShowSystemUI: () -> Unit = {},
    onHideSystemUI: () -> Unit = {},
    authRepository: AuthRepository = AuthRepository(LocalContext.current),
    vm: ReaderViewModel = viewModel(
        factory = ReaderViewModelFactory(LocalContext.current, bookPath, authRepository)
    )
) {
    // Plain remember, not rememberSaveable, so the chosen theme is lost when the activity is
    // recreated and the screen opens in SEPIA again.
    var theme by remember { mutableStateOf(ReaderTheme.SEPIA) }

    // The theme wraps the content, so calling onThemeChange recomposes both with the new colors.
    NortaRelTheme(theme = theme) {
        // viewModel() reuses the owner's existing instance, so bookPath only reaches the factory
        // on first creation.
        ReaderContent(
            bookPath = bookPath,
            onBack = onBack,
            onProgressUpdate = onProgressUpdate,
            vm = vm,
            theme = theme,
            onThemeChange = { theme = it },
            onShowSystemUI = onShowSystemUI,
            onHideSystemUI = onHideSystemUI,
            authRepository = authRepository
        )
    }
}
