/*
 * Two-value state: Guest or Authorized, with no data carried.
 */
package com.NortaRel.ai.data.model

enum class AuthState { Guest, Authorized }
