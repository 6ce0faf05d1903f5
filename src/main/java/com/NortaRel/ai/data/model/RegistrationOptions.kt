package com.NortaRel.ai.data.model

/**
 * Data-class equality includes loadedFromNetwork, so two sets of options that match otherwise are
 * still unequal if this flag differs.
 */
data class RegistrationOptions(
    val regionMode: RegionMode,
    val registrationFlow: RegistrationFlow,
    val providers: List<RegistrationProvider>,
    val loadedFromNetwork: Boolean = false
)
