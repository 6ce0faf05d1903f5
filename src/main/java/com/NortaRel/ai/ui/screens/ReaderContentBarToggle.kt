/*
 * Turns a screen tap into a toggle for the top bar and player; the work is done by
 * readerContentHideBars or showBars, which receive the shared visibility flags, the system UI
 * callbacks, the scope and the auto-hide job holder.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Тап по экрану — переключить видимость баров.
 *
 * Если любой бар (верхний или плеер) видим — скрываем оба,
 * иначе показываем.
 */
private class ReaderContentBarToggle(
    private val showTopBar: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>,
    private val onHideSystemUI: () -> Unit,
    private val autoHideJob: MutableState<Job?>,
    private val showSettings: MutableState<Boolean>,
    private val onShowSystemUI: () -> Unit,
    private val scope: CoroutineScope
) : (Offset) -> Unit {
    override fun invoke(tapOffset: Offset) {
        // Either bar being visible counts as shown, so a state with only the player up hides both
        // on the next tap.
        if (showTopBar.value || showPlayer.value) {
            readerContentHideBars(onHideSystemUI, autoHideJob, showTopBar, showSettings, showPlayer)
        } else {
            showBars(onShowSystemUI, scope, showTopBar, showPlayer, showSettings, autoHideJob, onHideSystemUI)
        }
    }
}
