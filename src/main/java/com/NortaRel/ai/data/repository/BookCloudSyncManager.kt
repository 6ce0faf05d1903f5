/*
 * Makes sure a local book exists on the AI server and returns its server id, which is cached in
 * private shared preferences. ensureBookReady runs under one mutex: it checks for a signed-in user
 * and gets a content hash, then looks up a cached id keyed by API host, user and hash and asks the
 * server whether that id is still valid. If the id is invalid it is dropped, the book is
 * registered again and the source file is uploaded from a file path or a content URI. Progress
 * goes to onStatus in the order the steps run. clearCachedServerBookId builds the same key through
 * the companion helpers, so both reach the same entry.
 */
package com.NortaRel.ai.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BookCloudSyncManager(
    private val context: Context,
    private val authRepository: AuthRepository
) {
    private val prefs =
        context.getSharedPreferences("book_ids", Context.MODE_PRIVATE)
    /**
     * Serializes whole ensureBookReady calls, so two concurrent calls for one file cannot both
     * miss the cache and register twice; the second sees the id the first stored.
     */
    private val mutex = Mutex()

    suspend fun ensureBookReady(
        data: CloudBookRegistrationData,
        onStatus: (BookCloudSyncStatus) -> Unit = {}
    ): CloudBookReference? {
        mutex.withLock {
            val token = authRepository.accessToken
            val userId = authRepository.userId
            if (token.isNullOrBlank() || userId.isNullOrBlank()) {
                onStatus(BookCloudSyncStatus.FAILED)
                Log.w(TAG, "ensureBookReady: user is not authorized")
                return null
            }

            // A hash supplied in data is used as given; otherwise the whole file is read and
            // hashed while the lock is held.
            val fileHash = data.fileHash ?: computeFileHash(context, data.localPath)
            if (fileHash.isNullOrBlank()) {
                onStatus(BookCloudSyncStatus.FAILED)
                Log.w(TAG, "ensureBookReady: fileHash unavailable path=${data.localPath}")
                return null
            }

            // Example: host "h", user "u1" and hash "ab12" give the key
            // "server_book_id:h:u1:ab12".
            val key = serverBookIdKey(apiHost(), userId, fileHash)
            val cachedId = prefs.getString(key, null)
            Log.d(TAG, "ensureBookReady: fileHash=$fileHash cached=${!cachedId.isNullOrBlank()}")

            if (!cachedId.isNullOrBlank()) {
                onStatus(BookCloudSyncStatus.CHECKING)
                // READY returns at once, NOT_REGISTERED and ACCESS_DENIED fall through to a fresh
                // registration, and UNAUTHORIZED and NETWORK_ERROR end the call.
                when (val status = AiServerRepository.checkBookStatus(token, cachedId)) {
                    AiServerRepository.BookStatusResult.READY -> {
                        onStatus(BookCloudSyncStatus.READY)
                        Log.d(TAG, "ensureBookReady: cached serverBookId ready=$cachedId")
                        // fileUploaded is false because the book was already on the server and nothing
                        // was sent in this call.
                        return CloudBookReference(cachedId, fileUploaded = false, registeredAt = Instant.now())
                    }
                    AiServerRepository.BookStatusResult.NOT_REGISTERED,
                    AiServerRepository.BookStatusResult.ACCESS_DENIED -> {
                        Log.w(TAG, "ensureBookReady: cached serverBookId invalid status=$status id=$cachedId")
                        // The stale id is removed before registering, so if registration below
                        // fails, the next call does not check the dead id again.
                        prefs.edit().remove(key).apply()
                    }
                    // These results say nothing about the id itself, so the cached entry is kept
                    // and a later call checks it again.
                    AiServerRepository.BookStatusResult.UNAUTHORIZED,
                    AiServerRepository.BookStatusResult.NETWORK_ERROR -> {
                        onStatus(BookCloudSyncStatus.FAILED)
                        Log.w(TAG, "ensureBookReady: cached serverBookId check failed status=$status")
                        return null
                    }
                }
            }

            onStatus(BookCloudSyncStatus.REGISTERING)
            // A null result ends the call with FAILED, and no id is cached.
            val registered = AiServerRepository.registerBook(
                accessToken = token,
                title = data.title,
                author = data.author,
                language = data.language,
                fileHash = fileHash,
                fileSizeBytes = data.fileSizeBytes,
                chapters = data.chapters,
                totalParagraphs = data.totalParagraphs
            ) ?: run {
                onStatus(BookCloudSyncStatus.FAILED)
                Log.w(TAG, "ensureBookReady: registration failed fileHash=$fileHash")
                return null
            }

            // The id is stored before the upload, so a failed upload still leaves it cached; the
            // next call takes the cached path.
            prefs.edit().putString(key, registered.bookId).apply()
            Log.d(TAG, "ensureBookReady: registered serverBookId=${registered.bookId} fileHash=$fileHash")

            onStatus(BookCloudSyncStatus.UPLOADING)
            val uploaded = uploadSourceFile(token, registered.bookId, data.localPath)
            Log.d(TAG, "ensureBookReady: upload result=$uploaded serverBookId=${registered.bookId}")
            // READY is reported even when the upload returned false. Callers must read the
            // fileUploaded flag to tell the two apart.
            onStatus(BookCloudSyncStatus.READY)
            return CloudBookReference(
                serverBookId = registered.bookId,
                fileUploaded = uploaded,
                registeredAt = Instant.now()
            )
        }
    }

    /**
     * Callers must pass the hash that ensureBookReady used. A blank user or hash makes this a
     * no-op, and only the entry for the current user and API host is removed.
     */
    fun clearCachedServerBookId(fileHash: String?) {
        val userId = authRepository.userId
        if (userId.isNullOrBlank()) return
        if (fileHash.isNullOrBlank()) return
        prefs.edit().remove(serverBookIdKey(apiHost(), userId, fileHash)).apply()
        Log.d(TAG, "clearCachedServerBookId: fileHash=$fileHash")
    }

    private suspend fun uploadSourceFile(
        token: String,
        serverBookId: String,
        localPath: String
    ): Boolean {
        // Both branches do blocking file or provider IO, so the whole body runs on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            val localFile = File(localPath)
            // An existing file is uploaded by path. Any other string is parsed as a URI and read
            // whole into memory through the content resolver.
            if (localFile.exists()) {
                uploadBookFileByPath(
                    accessToken = token,
                    bookId = serverBookId,
                    filePath = localFile.absolutePath
                )
            } else {
                val uri = runCatching { Uri.parse(localPath) }.getOrNull() ?: return@withContext false
                // The fallback name is used when the provider gives no display name and the URI
                // has no last path segment.
                val name = displayName(uri) ?: "book.fb2"
                val bytes = try {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } catch (e: Exception) {
                    Log.w(TAG, "uploadSourceFile: content uri unavailable: ${e.message}")
                    null
                } ?: return@withContext false
                uploadBookFileBytes(
                    accessToken = token,
                    bookId = serverBookId,
                    fileName = name,
                    bytes = bytes
                )
            }
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row. A thrown query, a missing column or an empty cursor
     * falls back to the URI's last path segment, which may itself be null.
     */
    private fun displayName(uri: Uri): String? =
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        } catch (e: Exception) {
            null
        } ?: uri.lastPathSegment

    companion object {
        private const val TAG = "BookCloudSync"

        // Cached server ids are scoped per API host, user and file content.
        fun serverBookIdKey(apiHost: String, userId: String, fileHash: String): String =
            "server_book_id:$apiHost:$userId:$fileHash"

        /**
         * If the URL cannot be parsed or has no host, the whole BASE_URL string is used, so the
         * key part stays non-null.
         */
        fun apiHost(): String =
            runCatching { URI(AiServerRepository.BASE_URL).host }.getOrNull()
                ?: AiServerRepository.BASE_URL

        // Lowercase hex MD5 of a local file or content URI; null when it cannot be read.
        suspend fun computeFileHash(context: Context, path: String): String? =
            withContext(Dispatchers.IO) {
                try {
                    val digest = MessageDigest.getInstance("MD5")
                    val file = File(path)
                    // Uses the same order as uploadSourceFile: an existing file first, otherwise a
                    // content URI.
                    val stream = if (file.exists()) {
                        file.inputStream()
                    } else {
                        context.contentResolver.openInputStream(Uri.parse(path)) ?: return@withContext null
                    }
                    stream.use { input ->
                        val buffer = ByteArray(8192)
                        // Reads in 8 KiB chunks so the file is never held in memory whole; only
                        // the bytes actually read go into the digest.
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            digest.update(buffer, 0, read)
                        }
                    }
                    // Negative bytes format as two digits, for example -10 becomes "f6", and 0x0a
                    // becomes "0a", so a 16-byte digest always gives 32 characters.
                    digest.digest().joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    // Any failure while opening or reading gives null, and ensureBookReady then
                    // reports FAILED.
                    Log.w(TAG, "computeFileHash failed: ${e.message}")
                    null
                }
            }
    }
}
