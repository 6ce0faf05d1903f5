package com.NortaRel.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.RegistrationOptions
import com.NortaRel.ai.data.repository.RegistrationOptionsRepository
import kotlinx.coroutines.CoroutineScope

/**
 * effectiveRegionMode is fixed when this is built, so a region change needs a new instance. The
 * MutableState holders stay shared with the caller.
 */
private class LoginScreenLoadRegistrationOptions(
    private val scope: CoroutineScope,
    private val optionsLoading: MutableState<Boolean>,
    private val optionsLoadFailed: MutableState<Boolean>,
    private val registrationOptions: MutableState<RegistrationOptions>,
    private val registrationOptionsRepository: RegistrationOptionsRepository,
    private val effectiveRegionMode: RegionMode
) : () -> Unit {
    /**
     * Each call reuses the same captured scope, states and repository.
     */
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
