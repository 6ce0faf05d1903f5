/*
 * Uploads a file from disk as the multipart form part "file" to the book's upload endpoint with a
 * bearer token, on the IO dispatcher. It returns true only for a 2xx response; a missing file, any
 * other status or any exception gives false, logged rather than thrown.
 */
package com.NortaRel.ai.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

suspend fun uploadBookFileByPath(filePath: String, bookId: String, accessToken: String): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val file = File(filePath)
            // A missing file ends the call before any request is built.
            if (!file.exists()) {
                Log.w("AiServerRepo", "uploadBookFile: file not found $filePath")
                return@withContext false
            }
            val fileName = file.name
            // The extension match ignores case, so "Book.EPUB" gets application/epub+zip; ".pdf"
            // and all other extensions get application/octet-stream.
            val mime = when {
                fileName.endsWith(".epub", true) -> "application/epub+zip"
                fileName.endsWith(".txt", true) -> "text/plain"
                else -> "application/octet-stream"
            }
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaTypeOrNull()))
                .build()
            val request = Request.Builder()
                .url("${AiServerRepository.BASE_URL}/api/books/$bookId/upload-file")
                .addHeader("Authorization", "Bearer $accessToken")
                .post(body)
                .build()
            // use closes the response once the status has been read.
            AiServerRepository.client.newCall(request).execute().use {
                Log.i("AiServerRepo", "uploadBookFile $bookId: ${it.code}")
                it.isSuccessful
            }
        } catch (e: Exception) {
            Log.e("AiServerRepo", "uploadBookFile error", e)
            false
        }
    }
}
