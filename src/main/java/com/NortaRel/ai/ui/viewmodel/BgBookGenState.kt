/*
 * States of background book generation: idle, running with done-of-total count, finished, or
 * failed with a message.
 */
package com.NortaRel.ai.ui.viewmodel

sealed class BgBookGenState {
    object Idle : BgBookGenState()
    data class Running(val done: Int, val total: Int) : BgBookGenState()
    object Done : BgBookGenState()
    data class Error(val message: String) : BgBookGenState()
}
