/*
 * Kinds of action a RegistrationProvider carries; the fallback lists use all four.
 */
package com.NortaRel.ai.data.model

enum class RegistrationActionType {
    NativeEmailPassword,
    OauthBrowser,
    ExternalUrl,
    DisabledPlaceholder
}
