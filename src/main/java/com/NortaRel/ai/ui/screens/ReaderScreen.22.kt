package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope

// State accessors of the background generation dialog and the dialog's surface.
// Member used here but declared in another part:
// @Composable internal fun backgroundGenerationDialogLambda596Lambda595(rc: ReaderColors, showProviderDropdown: MutableState<Boolean>, localProvider: MutableState<String>, onSetTtsProvider: (String) -> Unit, costText: MutableState<String>, onVoicePickerRequest: () -> Unit, currentVoiceName: String, showLangDropdown: MutableState<Boolean>, localLang: MutableState<String>, availableLangs: List<String>, s: AppStrings, isCalcLoading: MutableState<Boolean>, scope: CoroutineScope, vm: ReaderViewModel, onSetNormProvider: (String) -> Unit, onSetReadingLanguage: (String) -> Unit, currentVoiceId: String, onDismiss: () -> Unit)

private fun backgroundGenerationDialogCostText(costText: MutableState<String>): String =
    costText.value

/**
 * Writing through the shared MutableState recomposes every reader of costText, so the dialog
 * content shows the new cost text without a separate callback.
 */
internal fun setBackgroundGenerationDialogCostText(costText: MutableState<String>, value: String) {
    costText.value = value
}

private fun backgroundGenerationDialogIsCalcLoading(isCalcLoading: MutableState<Boolean>): Boolean =
    isCalcLoading.value

/**
 * Same MutableState as the dialog content reads, so the loading flag set here is seen there on the
 * next recomposition.
 */
internal fun setBackgroundGenerationDialogIsCalcLoading(isCalcLoading: MutableState<Boolean>, value: Boolean) {
    isCalcLoading.value = value
}

// Dialog surface: 92% of the width, height wrapping its content.
@Composable
internal fun backgroundGenerationDialogSurface(
    rc: ReaderColors,
    showProviderDropdown: MutableState<Boolean>,
    localProvider: MutableState<String>,
    onSetTtsProvider: (String) -> Unit,
    costText: MutableState<String>,
    onVoicePickerRequest: () -> Unit,
    currentVoiceName: String,
    showLangDropdown: MutableState<Boolean>,
    localLang: MutableState<String>,
    availableLangs: List<String>,
    s: AppStrings,
    isCalcLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    vm: ReaderViewModel,
    onSetNormProvider: (String) -> Unit,
    onSetReadingLanguage: (String) -> Unit,
    currentVoiceId: String,
    onDismiss: () -> Unit
) {
    // Positional arguments are modifier, shape and color in that order. The width is a fraction of
    // the space offered, e.g. 0.92 × 360dp ≈ 331dp.
    Surface(
        Modifier.fillMaxWidth(0.92f).wrapContentHeight(),
        RoundedCornerShape(16.dp),
        rc.playerBg,
        shadowElevation = 8.dp
    ) {
        // The MutableState holders are passed as objects rather than their values, so dropdown,
        // provider and language changes made inside write back to the caller's state.
        backgroundGenerationDialogLambda596Lambda595(
            rc,
            showProviderDropdown,
            localProvider,
            onSetTtsProvider,
            costText,
            onVoicePickerRequest,
            currentVoiceName,
            showLangDropdown,
            localLang,
            availableLangs,
            s,
            isCalcLoading,
            scope,
            vm,
            onSetNormProvider,
            onSetReadingLanguage,
            currentVoiceId,
            onDismiss
        )
    }
}
