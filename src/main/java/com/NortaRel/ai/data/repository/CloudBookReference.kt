/*
 * Server registration of a book: server ID, upload flag and registration time.
 */
package com.NortaRel.ai.data.repository

import java.time.Instant

data class CloudBookReference(
    val serverBookId: String,
    val fileUploaded: Boolean,
    val registeredAt: Instant
)
