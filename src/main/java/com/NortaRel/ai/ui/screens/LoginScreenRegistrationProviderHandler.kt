/*
 * Turns a tap on a registration provider into screen state changes or a jump to an outside page.
 * The invokable class only captures the strings, the three Compose states, the context and the
 * UriHandler, so one instance can be passed as the click callback and called with each provider.
 * Each call clears errorMsg first. It then sets transientStatus, moves registrationStep, or opens
 * the provider URL. If opening the URL fails, the status is cleared and the exception message goes
 * into errorMsg.
 */
package com.NortaRel.ai.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.NortaRel.ai.data.model.RegistrationActionType
import com.NortaRel.ai.data.model.RegistrationProvider

internal class LoginScreenRegistrationProviderHandler(
    private val providerDisabledText: String,
    private val comingSoonText: String,
    private val transientStatus: MutableState<String?>,
    private val registrationStep: MutableState<RegistrationStep>,
    private val errorMsg: MutableState<String?>,
    private val externalOpeningText: String,
    private val context: Context,
    private val uriHandler: UriHandler
) : (RegistrationProvider) -> Unit {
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

/**
 * A disabled provider only shows why it is unavailable. Email and password moves to the form; a
 * provider with a URL opens it in the browser (an external registration page with an ACTION_VIEW
 * intent, an OAuth page through the UriHandler); a placeholder shows "coming soon".
 */
private fun handleRegistrationProvider(
    providerDisabledText: String,
    comingSoonText: String,
    transientStatus: MutableState<String?>,
    registrationStep: MutableState<RegistrationStep>,
    errorMsg: MutableState<String?>,
    externalOpeningText: String,
    context: Context,
    uriHandler: UriHandler,
    provider: RegistrationProvider
) {
    // Clearing the error first means an error from an earlier tap never stays next to the new
    // status.
    errorMsg.value = null
    // The enabled check runs before the action type, so a disabled provider never reaches the form
    // or a URL, whatever its type.
    if (!provider.enabled) {
        transientStatus.value = provider.disabledReason ?: providerDisabledText
        return
    }
    val url = provider.url
    when (provider.actionType) {
        RegistrationActionType.NativeEmailPassword -> {
            transientStatus.value = null
            registrationStep.value = RegistrationStep.EmailPassword
        }
        RegistrationActionType.ExternalUrl -> {
            // A missing URL here is reported with the generic disabled text, not the provider's
            // own reason.
            if (url == null) {
                transientStatus.value = providerDisabledText
                return
            }
            transientStatus.value = externalOpeningText
            try {
                // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an
                // Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: ActivityNotFoundException) {
                // When no app can handle the URL, the opening status is removed and the failure is
                // shown as an error.
                transientStatus.value = null
                errorMsg.value = e.message ?: providerDisabledText
            }
        }
        RegistrationActionType.OauthBrowser -> {
            if (url == null) {
                // Unlike the external case, a missing OAuth URL uses the provider's disabledReason
                // when it has one.
                transientStatus.value = provider.disabledReason ?: providerDisabledText
                return
            }
            transientStatus.value = externalOpeningText
            try {
                uriHandler.openUri(url)
            } catch (e: IllegalArgumentException) {
                transientStatus.value = null
                errorMsg.value = e.message ?: providerDisabledText
            }
        }
        RegistrationActionType.DisabledPlaceholder -> {
            transientStatus.value = provider.disabledReason ?: comingSoonText
        }
    }
}
