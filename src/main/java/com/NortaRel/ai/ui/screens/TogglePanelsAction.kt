/*
 * Wraps a togglePanels call as a no-argument function object that holds the system UI callbacks
 * and the three panel visibility states it passes on.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.MutableState

private class TogglePanelsAction(
    private val onHideSystemUI: () -> Unit,
    private val onShowSystemUI: () -> Unit,
    private val showTopBar: MutableState<Boolean>,
    private val showPlayer: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = togglePanels(onHideSystemUI, onShowSystemUI, showTopBar, showPlayer, showSettings)
}
