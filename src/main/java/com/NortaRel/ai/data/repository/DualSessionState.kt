/*
 * Pairs two optional sessions and reports which of them carries a usable access token.
 */
package com.NortaRel.ai.data.repository

data class DualSessionState(
    val russian: RussianIdentitySession?,
    val global: GlobalAiSession?
) {
    /**
     * False when the session is null or its token is null, empty or whitespace.
     */
    val hasRussianSession: Boolean get() = russian?.accessToken.isNullOrBlank().not()
    val hasGlobalSession: Boolean get() = global?.accessToken.isNullOrBlank().not()
}
