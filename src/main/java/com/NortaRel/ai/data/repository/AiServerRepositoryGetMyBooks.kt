/*
 * Loads one page of the user's books, fixed at 50 per page, and returns the raw JSON objects from
 * the items array without mapping them to a model.
 */
package com.NortaRel.ai.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// ========== User ==========

suspend fun AiServerRepository.getMyBooks(page: Int, accessToken: String): List<org.json.JSONObject>? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$BASE_URL/api/books/my?page=$page&pageSize=50")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val json = org.json.JSONObject(response.body?.string() ?: return@withContext null)
            // A successful reply without an items array gives an empty list. Null is kept for a
            // missing body, a failed status or an exception, so callers can tell failure from
            // having no books.
            val items = json.optJSONArray("items") ?: return@withContext emptyList()
            (0 until items.length()).map { items.getJSONObject(it) }
        } else { response.close(); null }
    } catch (e: Exception) {
        android.util.Log.e("AiServerRepo", "getMyBooks error", e)
        null
    }
}
