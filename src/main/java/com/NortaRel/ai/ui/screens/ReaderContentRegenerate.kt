/*
 * Wraps regenerating one paragraph as a callback that is gated on the account being signed in.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

/** Перегенерировать параграф; без входа в аккаунт показывает диалог авторизации. */
internal class ReaderContentRegenerate(
    private val authRepository: AuthRepository,
    private val vm: ReaderViewModel,
    private val index: Int,
    private val showAuthRequiredDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Signed-out users only get the auth dialog flag set, and the view model is not called.
        if (authRepository.isLoggedIn) {
            vm.regenerateParagraph(index)
        } else {
            showAuthRequiredDialog.value = true
        }
    }
}
