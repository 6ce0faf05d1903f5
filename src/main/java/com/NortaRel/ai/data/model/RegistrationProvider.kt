/*
 * Describes one sign-up option: its id, labels, whether it is shown and usable, and how it acts.
 */
package com.NortaRel.ai.data.model

data class RegistrationProvider(
    val id: RegistrationProviderId,
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
    val visible: Boolean,
    val regionMode: RegionMode,
    val actionType: RegistrationActionType,
    val url: String? = null,
    val disabledReason: String? = null
)
