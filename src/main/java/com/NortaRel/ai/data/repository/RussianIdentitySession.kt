/*
 * Holds a Russian identity session's tokens, ids, status and expiry; every field except status may
 * be null.
 */
package com.NortaRel.ai.data.repository

data class RussianIdentitySession(
    val accessToken: String?,
    val refreshToken: String?,
    val russianUserId: String?,
    val bridgeSubject: String?,
    val russianIdentityEmail: String?,
    val status: String,
    val expiresAtUtc: String?
)
