package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.MutableIntState

/** Запоминает индекс параграфа, на котором было долгое нажатие. */
private class ReaderContentSetLongPressed(
    private val index: Int,
    private val longPressedParaIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The other paragraph actions reset this back to -1 when they finish.
        longPressedParaIndex.intValue = index
    }
}
