/*
 * Signed-in account details with a role and two separate balances.
 */
package com.NortaRel.ai.data.repository

data class AuthUser(
    val id: String,
    val email: String,
    val displayName: String,
    val role: String,
    val balanceRub: Double,
    val balanceCredits: Double
)
