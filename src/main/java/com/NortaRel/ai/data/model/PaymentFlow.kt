/*
 * Distinguishes the Russia payment flow from the International one.
 */
package com.NortaRel.ai.data.model

enum class PaymentFlow {
    Russia,
    International
}
