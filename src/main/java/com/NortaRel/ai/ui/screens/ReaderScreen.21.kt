package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.ReadingLanguage
import com.NortaRel.ai.data.model.ReadingLanguages
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

@Composable
fun bottomPlayerBgStatusIcon(
    isBgRunning: Boolean, rc: ReaderColors, bgRotation: State<Float>,
) {
    // The icon spins only while background generation runs. Otherwise a static CloudDownload icon
    // is shown.
    if (isBgRunning) {
        Icon(Icons.Default.Sync, "Генерация книги...", Modifier.size(18.dp)
            .rotate(bottomPlayerRotation512(bgRotation)), tint = rc.primary)
    } else {
        Icon(Icons.Default.CloudDownload, "Фоновая генерация", Modifier.size(18.dp), tint = rc.secondaryText)
    }
}

@Composable
fun RowScope.bottomPlayerMinusTenLabel(rc: ReaderColors) {
    Text("-10с", color = rc.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun RowScope.bottomPlayerPlusTenLabel(rc: ReaderColors) {
    Text("+10с", color = rc.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun bottomPlayerStopIcon(s: AppStrings, rc: ReaderColors) {
    Icon(Icons.Default.Stop, s.stop, Modifier.size(24.dp), tint = rc.secondaryText)
}

// ── Фоновая генерация аудио ────────────────────────────────────────────────────

@Composable
private fun BackgroundGenerationDialog(
    ttsProvider:        TtsProvider,
    readingLanguage:    ReadingLanguage,
    currentVoiceId:     String,
    currentVoiceName:   String,
    rc: ReaderColors,
    vm: ReaderViewModel,
    onSetTtsProvider:   (TtsProvider) -> Unit,
    onSetNormProvider:  (NormalizationProvider) -> Unit,
    onSetReadingLanguage: (ReadingLanguage) -> Unit,
    onVoicePickerRequest: () -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    // Coroutines started from this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // Локальные копии настроек, которые можно изменить в этом диалоге
    val localProvider = remember { mutableStateOf(ttsProvider) }
    val localLang     = remember { mutableStateOf(readingLanguage) }
    val showProviderDropdown = remember { mutableStateOf(false) }
    val showLangDropdown     = remember { mutableStateOf(false) }

    // The cost text starts empty and the loading flag false. Both survive recomposition but reset
    // each time the dialog opens.
    val costText = remember { mutableStateOf("") }
    val isCalcLoading = remember { mutableStateOf(false) }

    // With SPEECH_KIT only the "original", "ru" and "en" entries are offered. Other providers get
    // the full list. The list is rebuilt whenever the provider selected in the dialog changes.
    val availableLangs: List<ReadingLanguage> = when (localProvider.value) {
        TtsProvider.SPEECH_KIT -> ReadingLanguages.ALL.filter { it.code == "original" || it.code == "ru" || it.code == "en" }
        else                   -> ReadingLanguages.ALL
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The remembered holders are passed whole, not as values, so the content can both read and
        // update them.
        backgroundGenerationDialogContent(rc, showProviderDropdown, localProvider, onSetTtsProvider, costText, onVoicePickerRequest, currentVoiceName, showLangDropdown, localLang, availableLangs, s, isCalcLoading, scope, vm, onSetNormProvider, onSetReadingLanguage, currentVoiceId, onDismiss)
    }
}
