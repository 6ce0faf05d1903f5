package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import java.io.File

/**
 * Downloads a book's file into dir under the name given by Content-Disposition (the book id when
 * the server gives none). Returns the local path, or null on any failure.
 */
suspend fun AiServerRepository.downloadBookFile(
    accessToken: String,
    bookId: String,
    dir: File,
): String? = withContext(Dispatchers.IO) {
    try {
        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/api/books/$bookId/file")
                .header("Authorization", "Bearer $accessToken")
                .get()
                .build()
        ).execute()
        if (!resp.isSuccessful) {
            Log.e("AiServerRepository", "downloadBookFile failed: ${resp.code}")
            resp.close()
            return@withContext null
        }
        val fileName = resp.header("Content-Disposition")
            ?.let { Regex("filename=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
            ?.let { File(it).name }
            ?.takeIf { it.isNotBlank() }
            ?: bookId
        val file = File(dir, fileName)
        resp.body!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        file.absolutePath
    } catch (e: Exception) {
        Log.e("AiServerRepository", "downloadBookFile exception", e)
        null
    }
}
