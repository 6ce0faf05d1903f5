/*
 * Defines an exception that carries only a message, with no cause attached.
 */
package com.NortaRel.ai.data.repository

class InsufficientBalanceException(message: String) : Exception(message)
