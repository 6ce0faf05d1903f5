/*
 * Queries the book's status endpoint and maps the HTTP reply onto BookStatusResult. Status codes
 * decide first; only a 2xx body is parsed.
 */
package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Asks whether a registered book is still usable under this account. Any failure to reach the
 * server is NETWORK_ERROR.
 */
suspend fun AiServerRepository.checkBookStatus(
    accessToken: String,
    bookId: String,
): AiServerRepository.BookStatusResult = withContext(Dispatchers.IO) {
    try {
        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/api/books/$bookId/status")
                .header("Authorization", "Bearer $accessToken")
                .get()
                .build()
        ).execute()
        resp.use {
            // 404, 403 and 401 are tested before isSuccessful, so they keep their own results
            // instead of becoming NETWORK_ERROR.
            when (resp.code) {
                404 -> AiServerRepository.BookStatusResult.NOT_REGISTERED
                403 -> AiServerRepository.BookStatusResult.ACCESS_DENIED
                401 -> AiServerRepository.BookStatusResult.UNAUTHORIZED
                else -> {
                    // Returns from withContext inside use, so the response is still closed on this
                    // path.
                    if (!resp.isSuccessful) return@withContext AiServerRepository.BookStatusResult.NETWORK_ERROR
                    val json = org.json.JSONObject(resp.body!!.string())
                    // A 2xx reply counts as READY only when status is exactly "ready". Any other
                    // value, or a missing field, gives NOT_REGISTERED.
                    if (json.optString("status") == "ready") AiServerRepository.BookStatusResult.READY
                    else AiServerRepository.BookStatusResult.NOT_REGISTERED
                }
            }
        }
    } catch (e: Exception) {
        Log.e("AiServerRepository", "checkBookStatus exception", e)
        AiServerRepository.BookStatusResult.NETWORK_ERROR
    }
}
