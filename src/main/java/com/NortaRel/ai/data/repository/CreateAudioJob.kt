/*
 * Posts bookId, voiceId, provider and language as JSON and returns either the new jobId or the
 * server's errorCode. A 402 is handled before anything else.
 */
package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Creates a narration job for a registered book. A refusal comes back as errorCode
 * ("BookNotRegistered", "BookAccessDenied"); insufficient balance is thrown.
 */
suspend fun AiServerRepository.createAudioJob(
    accessToken: String,
    bookId: String,
    voiceId: String,
    provider: String,
    language: String,
): AiServerRepository.AudioJobResult = withContext(Dispatchers.IO) {
    val body = org.json.JSONObject().apply {
        put("bookId",   bookId)
        put("voiceId",  voiceId)
        put("provider", provider)
        put("language", language)
    }.toString()

    // No try/catch surrounds this call, so network and IO exceptions reach the caller instead of
    // becoming an AudioJobResult.
    val resp = client.newCall(
        Request.Builder()
            .url("$BASE_URL/api/audio/jobs")
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
    ).execute()

    // The response is closed before throwing, because the body is never read on this path.
    if (resp.code == 402) {
        Log.w("AiServerRepository", "createAudioJob: недостаточно баланса")
        resp.close()
        throw InsufficientBalanceException("Недостаточно средств на балансе")
    }
    // A body that is missing or not JSON gives null, which leaves both fields of the result null.
    val json = runCatching { org.json.JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
    if (!resp.isSuccessful) {
        Log.e("AiServerRepository", "createAudioJob error ${resp.code}")
        return@withContext AiServerRepository.AudioJobResult(
            jobId = null,
            errorCode = json?.optString("errorCode")?.takeIf { it.isNotBlank() }
        )
    }
    // A 2xx reply with a blank or absent jobId still gives jobId null and errorCode null, and the
    // caller has to treat that as a failure.
    AiServerRepository.AudioJobResult(
        jobId = json?.optString("jobId")?.takeIf { it.isNotBlank() },
        errorCode = null
    )
}
