package com.NortaRel.ai.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.NortaRel.ai.data.model.RegistrationProvider

/**
 * Serves as a (RegistrationProvider) -> Unit callback. The texts are captured once when it is
 * built, so changed strings need a new instance.
 */
private class LoginScreenRegistrationProviderHandler(
    private val providerDisabledText: String,
    private val comingSoonText: String,
    private val transientStatus: MutableState<String?>,
    private val registrationStep: MutableState<RegistrationStep>,
    private val errorMsg: MutableState<String?>,
    private val externalOpeningText: String,
    private val context: Context,
    private val uriHandler: UriHandler
) : (RegistrationProvider) -> Unit {
    /**
     * Only forwards the arguments; the handling itself lives in handleRegistrationProvider.
     */
    override fun invoke(provider: RegistrationProvider) {
        handleRegistrationProvider(
            providerDisabledText = providerDisabledText,
            comingSoonText = comingSoonText,
            transientStatus = transientStatus,
            registrationStep = registrationStep,
            errorMsg = errorMsg,
            externalOpeningText = externalOpeningText,
            context = context,
            uriHandler = uriHandler,
            provider = provider
        )
    }
}
