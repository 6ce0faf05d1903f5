/*
 * Holds a lambda that ignores its Int argument and always yields null.
 */
package com.NortaRel.ai.data.repository

private val normalizedTextStub = { _: Int -> null }
