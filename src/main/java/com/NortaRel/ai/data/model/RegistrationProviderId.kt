/*
 * Names each sign-up method that a RegistrationProvider can carry as its id.
 */
package com.NortaRel.ai.data.model

enum class RegistrationProviderId {
    EmailPassword,
    Yandex,
    Vk,
    Phone,
    ExternalBrowser,
    Google,
    Apple
}
