/*
 * Decides feature access from login state. authState maps the login flag to Authorized or Guest,
 * and isAllowed lets guests use only LocalDeviceTts, with every other feature requiring
 * Authorized.
 */
package com.NortaRel.ai.data.model

object GuestAccessPolicy {
    fun isAllowed(authState: AuthState, feature: AccountFeature): Boolean {
        return when (feature) {
            AccountFeature.LocalDeviceTts -> true
            else -> authState == AuthState.Authorized
        }
    }

    fun authState(isLoggedIn: Boolean): AuthState = if (isLoggedIn) AuthState.Authorized else AuthState.Guest

    /**
     * Russian notice saying the feature needs sign-in and that free on-device speech synthesis
     * stays available meanwhile.
     */
    const val AUTH_REQUIRED_MESSAGE =
        "Эта функция доступна после входа в аккаунт. Пока вы можете использовать бесплатное озвучивание через синтез речи на устройстве."
}
