/*
 * Wraps the registration-options load in a no-argument function object, so a caller can capture
 * the scope, the three Compose states, the repository and the region once and run the same load
 * again, for example as a retry. Each call sets the loading and failure flags at once. A coroutine
 * in the given scope then fills registrationOptions with either the server result or the region's
 * fallback, and finally clears the loading flag.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.RegistrationOptions
import com.NortaRel.ai.data.repository.RegistrationOptionsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoginScreenLoadRegistrationOptions(
    private val scope: CoroutineScope,
    private val optionsLoading: MutableState<Boolean>,
    private val optionsLoadFailed: MutableState<Boolean>,
    private val registrationOptions: MutableState<RegistrationOptions>,
    private val registrationOptionsRepository: RegistrationOptionsRepository,
    private val effectiveRegionMode: RegionMode
) : () -> Unit {
    override fun invoke() {
        loadRegistrationOptions(
            scope = scope,
            optionsLoading = optionsLoading,
            optionsLoadFailed = optionsLoadFailed,
            registrationOptions = registrationOptions,
            registrationOptionsRepository = registrationOptionsRepository,
            effectiveRegionMode = effectiveRegionMode
        )
    }
}

/**
 * Loads the registration options of the region from the server. On any failure the built-in
 * options of that region are shown and optionsLoadFailed is set, so the screen can offer a retry.
 */
private fun loadRegistrationOptions(
    scope: CoroutineScope,
    optionsLoading: MutableState<Boolean>,
    optionsLoadFailed: MutableState<Boolean>,
    registrationOptions: MutableState<RegistrationOptions>,
    registrationOptionsRepository: RegistrationOptionsRepository,
    effectiveRegionMode: RegionMode
) {
    optionsLoading.value = true
    // The failure flag is cleared on every call, so a retry hides the earlier failure while it is
    // running.
    optionsLoadFailed.value = false
    scope.launch {
        registrationOptionsRepository.load(effectiveRegionMode)
            .onSuccess { registrationOptions.value = it }
            .onFailure {
                optionsLoadFailed.value = true
                registrationOptions.value = registrationOptionsRepository.fallback(effectiveRegionMode)
            }
        // This line runs after both branches, so the loading flag drops only once either the
        // server options or the fallback options are in place.
        optionsLoading.value = false
    }
}
