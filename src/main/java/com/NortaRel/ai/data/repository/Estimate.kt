/*
 * Posts provider and character count as JSON and reads "credits" from the reply. A non-2xx status,
 * a missing field and any exception all give null, so callers cannot tell them apart.
 */
package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Cost in credits of narrating the given number of characters, or null on failure. */
suspend fun AiServerRepository.estimate(
    accessToken: String,
    provider: String,
    characters: Int,
): Double? = withContext(Dispatchers.IO) {
    try {
        val body = org.json.JSONObject().apply {
            put("provider",   provider)
            put("characters", characters)
        }.toString()
        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/api/audio/estimate")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()
        if (!resp.isSuccessful) {
            Log.e("AiServerRepository", "estimate error ${resp.code}")
            resp.close()
            return@withContext null
        }
        // Reading the body to a string also closes the response here.
        val json = org.json.JSONObject(resp.body!!.string())
        // getDouble also accepts numeric strings. For example, {"credits":"1.5"} gives 1.5, while
        // a non-numeric value throws and the catch below turns it into null.
        if (json.has("credits")) json.getDouble("credits") else null
    } catch (e: Exception) {
        Log.e("AiServerRepository", "estimate exception", e)
        null
    }
}
