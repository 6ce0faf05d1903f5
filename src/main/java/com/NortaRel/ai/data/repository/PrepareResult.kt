/*
 * File-private pair of flags telling whether a step succeeded and whether its result was marked as
 * coming from cache.
 */
package com.NortaRel.ai.data.repository

private data class PrepareResult(
    val success: Boolean,
    val fromCache: Boolean = false,
)
