/*
 * Uploads in-memory book bytes as the multipart form part "file" to the book's upload endpoint
 * with a bearer token, on the IO dispatcher. The MIME type comes from the given file name, and the
 * result is true only for a 2xx response; empty input, any other status or an exception gives
 * false, logged rather than thrown.
 */
package com.NortaRel.ai.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Загружает книгу на сервер из массива байтов.
 */
suspend fun uploadBookFileBytes(
    bytes: ByteArray,
    fileName: String,
    bookId: String,
    accessToken: String
): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            // An empty array is rejected before any request is built.
            if (bytes.isEmpty()) return@withContext false
            // The match ignores case, so "Book.PDF" gets application/pdf; names without a known
            // extension get application/octet-stream.
            val mime = when {
                fileName.endsWith(".epub", true) -> "application/epub+zip"
                fileName.endsWith(".txt",  true) -> "text/plain"
                fileName.endsWith(".pdf",  true) -> "application/pdf"
                else                              -> "application/octet-stream"
            }
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName,
                    bytes.toRequestBody(mime.toMediaTypeOrNull())
                )
                .build()
            val request = Request.Builder()
                .url("${AiServerRepository.BASE_URL}/api/books/$bookId/upload-file")
                .addHeader("Authorization", "Bearer $accessToken")
                .post(body)
                .build()
            // use closes the response after its status is read, and the body is never consumed.
            AiServerRepository.client.newCall(request).execute().use { response ->
                Log.i("AiServerRepo", "uploadBookFile bytes $bookId: ${response.code}")
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.e("AiServerRepo", "uploadBookFile bytes error", e)
            false
        }
    }
}
