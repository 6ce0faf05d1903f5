/*
 * Posts a prompt as a JSON body to the server and returns the text field of the reply, or null
 * whenever the call or parsing fails.
 */
package com.NortaRel.ai.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ========== Preview Quote ==========

suspend fun AiServerRepository.getPreviewQuote(accessToken: String, prompt: String): String? = withContext(Dispatchers.IO) {
    try {
        // Building the body through JSONObject escapes quotes and control characters in the
        // prompt, so the request stays valid JSON.
        val body = org.json.JSONObject().apply { put("prompt", prompt) }.toString()
        val request = Request.Builder()
            .url("$BASE_URL/api/audio/gpt-prompt")
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val resp = client.newCall(request).execute()
        if (!resp.isSuccessful) { resp.close(); return@withContext null }
        val json = org.json.JSONObject(resp.body?.string() ?: return@withContext null)
        // An absent or whitespace-only text field gives null, so callers see an empty quote the
        // same way as a failed call.
        json.optString("text").takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        android.util.Log.e("AiServerRepository", "getPreviewQuote error", e)
        null
    }
}
