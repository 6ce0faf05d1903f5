/*
 * Holds one global session's tokens, user id, display name, role and expiry; tokens, user id and
 * expiry may be null.
 */
package com.NortaRel.ai.data.repository

data class GlobalAiSession(
    val accessToken: String?,
    val refreshToken: String?,
    val userId: String?,
    val displayName: String,
    val role: String,
    val expiresAtUtc: String?
)
