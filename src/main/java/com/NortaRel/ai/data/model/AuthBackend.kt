/*
 * Lists the two backends that authBackendForRegion chooses between.
 */
package com.NortaRel.ai.data.model

enum class AuthBackend {
    Ai11ReaderGlobal,
    SetskoPayRussia,
}
