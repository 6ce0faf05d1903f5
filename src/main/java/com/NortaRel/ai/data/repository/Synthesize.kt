/*
 * Asks the server to synthesize speech for one text with the given voice, provider, emotion and
 * language, and returns the response body as raw bytes. A 402 is thrown to the caller as
 * InsufficientBalanceException. Other HTTP errors and ordinary exceptions are logged and return
 * null, so a null result means no audio was produced.
 */
package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AiServerRepository.synthesize(
    accessToken: String,
    text: String,
    voiceId: String,
    provider: String,
    emotion: String,
    lang: String,
): ByteArray? = withContext(Dispatchers.IO) {
    runCatching {
        val body = org.json.JSONObject().apply {
            put("text",     text)
            put("voiceId",  voiceId)
            put("provider", provider)
            put("emotion",  emotion)
            put("lang",     lang)
        }.toString()

        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/api/audio/synthesize")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()

        // The balance check comes first so a 402 is thrown rather than folded into the generic
        // null-returning error branch.
        if (resp.code == 402) {
            Log.w("AiServerRepository", "synthesize: недостаточно баланса")
            resp.close()
            throw InsufficientBalanceException("Недостаточно средств на балансе")
        }
        if (!resp.isSuccessful) {
            Log.e("AiServerRepository", "synthesize error ${resp.code}: ${resp.body?.string()}")
            return@withContext null
        }
        // The entire response body is read into memory. A missing body yields null, the same
        // result as a failed request.
        resp.body?.bytes()
    }.getOrElse { e ->
        if (e is InsufficientBalanceException || e !is Exception) throw e
        Log.e("AiServerRepository", "synthesize exception", e)
        null
    }
}
