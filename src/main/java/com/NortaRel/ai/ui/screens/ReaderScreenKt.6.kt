package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.NormalizationProvider
import com.NortaRel.ai.data.model.TtsProvider
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
object ReaderScreenKt {

    // Shows a spinner while the cost is being calculated, otherwise the cost text.
    @Composable
    private fun backgroundGenerationBoxContent(
        rc: ReaderColors,
        isCalcLoadingDelegate: MutableState<Boolean>,
        costTextDelegate: MutableState<String>
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            if (backgroundGenerationIsCalcLoading(isCalcLoadingDelegate)) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = rc.primary,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = backgroundGenerationCostText(costTextDelegate),
                    color = if (backgroundGenerationCostText(costTextDelegate).isEmpty()) rc.secondaryText else rc.text,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    /**
     * Starts a cost estimate for the currently selected local provider and shows it in the sheet
     * once it is done.
     */
    private fun startBackgroundGenerationClick(
        scope: CoroutineScope,
        isCalcLoadingDelegate: MutableState<Boolean>,
        costTextDelegate: MutableState<String>,
        vm: ReaderViewModel,
        localProviderDelegate: MutableState<TtsProvider>
    ) {
        // The spinner is shown and any earlier cost is cleared before the estimate starts, so an
        // old figure is never shown for a newly chosen provider.
        setBackgroundGenerationIsCalcLoading(isCalcLoadingDelegate, true);
        setBackgroundGenerationCostText(costTextDelegate, "");
        scope.launch {
            val cost = vm.estimateBackgroundGenerationCost(backgroundGenerationLocalProvider(localProviderDelegate))
            // The cost is written before loading is cleared, so the spinner gives way straight to
            // the new text.
            setBackgroundGenerationCostText(costTextDelegate, cost)
            setBackgroundGenerationIsCalcLoading(isCalcLoadingDelegate, false)
        }
    }

    @Composable
    private fun RowScope.calculateCostButtonLabel(rc: ReaderColors) {
        Text(
            text = "\u0420\u0430\u0441\u0441\u0447\u0438\u0442\u0430\u0442\u044c \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c",
            color = rc.primary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Saves the sheet's choices and starts background generation, except for on-device TTS.
     */
    private fun confirmBackgroundGenerationClick(
        onDismiss: Function0<Unit>,
        onSetTtsProvider: Function1<TtsProvider, Unit>,
        onSetNormProvider: Function1<NormalizationProvider, Unit>,
        onSetReadingLanguage: Function1<ReadingLanguage, Unit>,
        vm: ReaderViewModel,
        currentVoiceId: String,
        localProviderDelegate: MutableState<TtsProvider>,
        costTextDelegate: MutableState<String>,
        localLangDelegate: MutableState<ReadingLanguage>
    ) {
        // The on-device TTS plays from the player; no cloud generation is started for it.
        if (backgroundGenerationLocalProvider(localProviderDelegate) == TtsProvider.LOCAL_DEVICE) {
            // The sheet stays open in this branch, so this message takes the place of the cost
            // text and remains visible.
            setBackgroundGenerationCostText(costTextDelegate, "\u0414\u043b\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0433\u043e TTS \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 Play \u0432 \u043f\u043b\u0435\u0435\u0440\u0435. \u041e\u0431\u043b\u0430\u0447\u043d\u0430\u044f \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f.");
        } else {
            // The provider, normalization and language settings are applied before generation
            // starts, and the sheet is dismissed only afterwards.
            onSetTtsProvider.invoke(backgroundGenerationLocalProvider(localProviderDelegate));
            if (backgroundGenerationLocalProvider(localProviderDelegate) == TtsProvider.SPEECH_KIT) {
                onSetNormProvider.invoke(NormalizationProvider.YANDEX_GPT);
            } else {
                onSetNormProvider.invoke(NormalizationProvider.OPEN_AI);
            }
            onSetReadingLanguage.invoke(backgroundGenerationLocalLang(localLangDelegate));
            // The normalization provider passed here follows the same rule as the one sent to
            // onSetNormProvider: SPEECH_KIT gets YANDEX_GPT and any other cloud provider gets
            // OPEN_AI, so the saved settings match the job.
            vm.startBackgroundBookGeneration(currentVoiceId, backgroundGenerationLocalProvider(localProviderDelegate), if (backgroundGenerationLocalProvider(localProviderDelegate) == TtsProvider.SPEECH_KIT) {
                NormalizationProvider.YANDEX_GPT
            } else {
                NormalizationProvider.OPEN_AI
            }, backgroundGenerationLocalLang(localLangDelegate));
            onDismiss.invoke();
        }
    }

    @JvmStatic
    @Composable
    fun BookmarksSheet(
        bookmarks: List<Bookmark>,
        rc: ReaderColors,
        onBookmark: Function1<Bookmark, Unit>,
        onDelete: Function1<Bookmark, Unit>,
        onClearAll: Function0<Unit>,
        onDismiss: Function0<Unit>
    ) {
        // The strings are read here, during composition, and handed to the sheet content.
        val s = LocalStrings.current
        ModalBottomSheet(onDismissRequest = onDismiss) {
            bookmarksSheetContent(bookmarks, onBookmark, rc, onDelete, s, onClearAll)
        }
    }
}
