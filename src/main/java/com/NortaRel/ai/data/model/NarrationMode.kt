/*
 * Lists narration modes, of which SINGLE is the only value.
 */
package com.NortaRel.ai.data.model

enum class NarrationMode {
    SINGLE
}
