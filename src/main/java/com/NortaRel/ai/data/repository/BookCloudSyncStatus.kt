/*
 * Possible cloud sync states for a book, from local-only through ready or failed.
 */
package com.NortaRel.ai.data.repository

enum class BookCloudSyncStatus {
    LOCAL_ONLY,
    CHECKING,
    REGISTERING,
    UPLOADING,
    READY,
    FAILED
}
