/*
 * Describes which registration methods to show for a region and builds a local default set when no
 * other set is available. RegistrationOptions bundles the region, the flow and an ordered provider
 * list. The flag loadedFromNetwork defaults to false, and fallbackRegistrationOptions never sets
 * it, so every fallback result reports false. The fallback chooses one of two hard-coded lists by
 * region, and every provider in it repeats the options' regionMode and is marked visible. In both
 * lists only the email/password and external-site entries are enabled; the others are shown but
 * disabled, with a disabledReason matching their subtitle.
 */
package com.NortaRel.ai.data.model


/**
 * Because this is a data class, two option sets built from equal fields are equal. The providers
 * list keeps the order in which entries are given.
 */
data class RegistrationOptions(
    val regionMode: RegionMode,
    val registrationFlow: RegistrationFlow,
    val providers: List<RegistrationProvider>,
    val loadedFromNetwork: Boolean = false
)

/**
 * Only RegionMode.Russia takes the first branch; International, the other value, takes the else
 * branch.
 */
fun fallbackRegistrationOptions(regionMode: RegionMode): RegistrationOptions =
    if (regionMode == RegionMode.Russia) {
        /**
         * Russia order: email, Yandex, VK, phone, website. Yandex and VK have the type
         * OauthBrowser but are disabled, while Phone uses DisabledPlaceholder. So the action type
         * alone does not tell whether an entry can be used; check enabled as well.
         */
        RegistrationOptions(
            regionMode = RegionMode.Russia,
            registrationFlow = RegistrationFlow.Russia,
            providers = listOf(
                RegistrationProvider(
                    id = RegistrationProviderId.EmailPassword,
                    title = "Email и пароль",
                    subtitle = "Создать аккаунт по email",
                    enabled = true,
                    visible = true,
                    regionMode = RegionMode.Russia,
                    actionType = RegistrationActionType.NativeEmailPassword
                ),
                RegistrationProvider(
                    id = RegistrationProviderId.Yandex,
                    title = "Яндекс ID",
                    subtitle = "Провайдер временно не настроен",
                    enabled = false,
                    visible = true,
                    regionMode = RegionMode.Russia,
                    actionType = RegistrationActionType.OauthBrowser,
                    disabledReason = "Провайдер временно не настроен"
                ),
                RegistrationProvider(
                    id = RegistrationProviderId.Vk,
                    title = "VK ID",
                    subtitle = "Провайдер временно не настроен",
                    enabled = false,
                    visible = true,
                    regionMode = RegionMode.Russia,
                    actionType = RegistrationActionType.OauthBrowser,
                    disabledReason = "Провайдер временно не настроен"
                ),
                RegistrationProvider(
                    id = RegistrationProviderId.Phone,
                    title = "Телефон",
                    subtitle = "Скоро будет доступно",
                    enabled = false,
                    visible = true,
                    regionMode = RegionMode.Russia,
                    actionType = RegistrationActionType.DisabledPlaceholder,
                    disabledReason = "Скоро будет доступно"
                ),
                RegistrationProvider(
                    id = RegistrationProviderId.ExternalBrowser,
                    title = "Открыть регистрацию на сайте",
                    subtitle = "Открыть SamplePay в браузере",
                    enabled = true,
                    visible = true,
                    regionMode = RegionMode.Russia,
                    actionType = RegistrationActionType.ExternalUrl,
                    url = "https://auth-stage.samplepay.example/Account/Register"
                )
            )
        )
    } else {
        // International order: email, Google, Apple, website. Here every disabled entry uses
        // DisabledPlaceholder, and only the ExternalUrl entry sets url, as in the Russia list.
        RegistrationOptions(
            regionMode = RegionMode.International,
            registrationFlow = RegistrationFlow.International,
            providers = listOf(
                RegistrationProvider(
                    id = RegistrationProviderId.EmailPassword,
                    title = "Email и пароль",
                    subtitle = "Создать аккаунт по email",
                    enabled = true,
                    visible = true,
                    regionMode = RegionMode.International,
                    actionType = RegistrationActionType.NativeEmailPassword
                ),
                RegistrationProvider(
                    id = RegistrationProviderId.Google,
                    title = "Google",
                    subtitle = "Скоро будет доступно",
                    enabled = false,
                    visible = true,
                    regionMode = RegionMode.International,
                    actionType = RegistrationActionType.DisabledPlaceholder,
                    disabledReason = "Скоро будет доступно"
                ),
                RegistrationProvider(
                    id = RegistrationProviderId.Apple,
                    title = "Apple",
                    subtitle = "Скоро будет доступно",
                    enabled = false,
                    visible = true,
                    regionMode = RegionMode.International,
                    actionType = RegistrationActionType.DisabledPlaceholder,
                    disabledReason = "Скоро будет доступно"
                ),
                RegistrationProvider(
                    id = RegistrationProviderId.ExternalBrowser,
                    title = "Открыть регистрацию на сайте",
                    subtitle = "Открыть SampleReader в браузере",
                    enabled = true,
                    visible = true,
                    regionMode = RegionMode.International,
                    actionType = RegistrationActionType.ExternalUrl,
                    url = "https://samplereader.example/register"
                )
            )
        )
    }
