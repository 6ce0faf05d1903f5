/*
 * Fetches the wallet balance with a blocking authorized GET on the IO dispatcher. It returns the
 * parsed figure, or null when the status is unsuccessful or any step throws, including a missing
 * body or malformed JSON.
 */
package com.NortaRel.ai.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Get user balance from AI server (in credits) */
suspend fun AiServerRepository.getBalance(accessToken: String): Double? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("$BASE_URL/api/wallet")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        val resp = client.newCall(request).execute()
        if (!resp.isSuccessful) { resp.close(); return@withContext null }
        val json = org.json.JSONObject(resp.body!!.string())
        // Reads balanceCredits first, falls back to balanceRub when that key is absent, and yields
        // 0.0 when both are missing.
        json.optDouble("balanceCredits", json.optDouble("balanceRub", 0.0))
    } catch (e: Exception) {
        Log.e("AiServerRepository", "getBalance exception", e)
        null
    }
}
