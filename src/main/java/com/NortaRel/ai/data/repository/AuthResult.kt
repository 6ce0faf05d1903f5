/*
 * Outcome of an authentication call: a signed-in user or an error message.
 */
package com.NortaRel.ai.data.repository

sealed class AuthResult {
    data class Success(val user: AuthUser) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
