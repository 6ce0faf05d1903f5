/*
 * Sends a batch of paragraph strings to the server's normalize endpoint and returns the server's
 * rewritten list. Any ordinary failure falls back to the unchanged input. The call runs on the IO
 * dispatcher because OkHttp's execute blocks the thread. A 402 status is the only outcome that
 * reaches the caller as an exception, so callers must handle InsufficientBalanceException while
 * every other error still yields a usable list.
 */
package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AiServerRepository.normalize(
    accessToken: String,
    paragraphs: List<String>,
    startIndex: Int,
    provider: String,
): List<String> = withContext(Dispatchers.IO) {
    runCatching {
        val body = org.json.JSONObject().apply {
            put("paragraphs", org.json.JSONArray(paragraphs))
            put("startIndex", startIndex)
            put("provider", provider)
        }.toString()

        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/api/audio/normalize")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()

        // The 402 check comes before the generic success test so a balance error is thrown to the
        // caller instead of being turned into the fallback.
        if (resp.code == 402) {
            Log.w("AiServerRepository", "normalize: недостаточно баланса")
            resp.close()
            throw InsufficientBalanceException("Недостаточно средств на балансе")
        }
        if (!resp.isSuccessful) {
            Log.e("AiServerRepository", "normalize error ${resp.code}: ${resp.body?.string()}")
            // Returning from withContext here skips the JSON parsing below; the caller gets back
            // the same list it passed in.
            return@withContext paragraphs // fallback: вернуть оригинал
        }

        // A null body or a missing "paragraphs" key throws here and lands in getOrElse, which also
        // returns the original paragraphs.
        val json   = org.json.JSONObject(resp.body!!.string())
        val arr    = json.getJSONArray("paragraphs")
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrElse { e ->
        if (e is InsufficientBalanceException || e !is Exception) throw e
        Log.e("AiServerRepository", "normalize exception", e)
        paragraphs // fallback
    }
}
