/*
 * Retrieves the caller's public user id through an authorized GET on the IO dispatcher, returning
 * null for any failure; exceptions are dropped without logging.
 */
package com.NortaRel.ai.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// ========== Public User ID ==========

suspend fun AiServerRepository.getPublicUserId(accessToken: String): String? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$BASE_URL/api/voices/public-user-id")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        val resp = client.newCall(request).execute()
        if (!resp.isSuccessful) { resp.close(); return@withContext null }
        val json = org.json.JSONObject(resp.body!!.string())
        // optString gives an empty string for a missing key, and that is mapped to null. Unlike
        // the quote lookup, a whitespace-only id is kept.
        json.optString("publicUserId").takeIf { it.isNotEmpty() }
    } catch (_: Exception) { null }
}
