/*
 * Narration states shown to the user. Only PreparingFirst and Error carry message text; the rest
 * are singletons.
 */
package com.NortaRel.ai.ui.viewmodel

sealed class NarrationStatus {
    object Idle : NarrationStatus()
    object Playing : NarrationStatus()
    object Paused : NarrationStatus()
    data class PreparingFirst(val message: String) : NarrationStatus()
    object InsufficientBalance : NarrationStatus()
    object AuthRequired : NarrationStatus()
    data class Error(val message: String) : NarrationStatus()
}
