/*
 * Fetches the user's own voices with a blocking authorized GET on the IO dispatcher and hands the
 * voices array to parseVoices.
 */
package com.NortaRel.ai.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Get user's my voices */
suspend fun AiServerRepository.getMyVoices(accessToken: String): List<AiServerRepository.VoiceItem> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$BASE_URL/api/voices/my")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        val resp = client.newCall(request).execute()
        // A failed status, a missing body or voices array, and parse errors all end in an empty
        // list, the same value as a user with no voices.
        if (!resp.isSuccessful) { resp.close(); return@withContext emptyList() }
        val json = org.json.JSONObject(resp.body!!.string())
        parseVoices(json.getJSONArray("voices"))
    } catch (e: Exception) {
        android.util.Log.e("AiServerRepository", "getMyVoices error", e)
        emptyList()
    }
}
