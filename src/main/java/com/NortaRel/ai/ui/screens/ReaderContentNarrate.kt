package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.MutableIntState
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

/**
 * TTS с указанного параграфа — закрываем long-press меню и запускаем
 * озвучку через ReaderViewModel.startNarration.
 */
internal class ReaderContentNarrate(
    private val vm: ReaderViewModel,
    private val index: Int,
    private val longPressedParaIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The menu index is cleared first, with the same -1 reset the bookmark action uses.
        longPressedParaIndex.intValue = -1
        vm.startNarration(index)
    }
}
