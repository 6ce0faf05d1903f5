/*
 * Posts a base64-encoded image, its MIME type and a language to the OCR endpoint and returns the
 * recognized text, or null when the call fails. As in the other audio calls, only a 402 escapes,
 * as InsufficientBalanceException. Network, HTTP and JSON errors are logged and collapse to null.
 */
package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AiServerRepository.ocrImage(
    accessToken: String,
    imageBase64: String,
    imageMimeType: String,
    lang: String,
): String? = withContext(Dispatchers.IO) {
    runCatching {
        val body = org.json.JSONObject().apply {
            put("imageBase64",   imageBase64)
            put("imageMimeType", imageMimeType)
            put("lang",          lang)
        }.toString()

        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/api/audio/ocr")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()

        if (resp.code == 402) {
            Log.w("AiServerRepository", "ocr: недостаточно баланса")
            resp.close()
            throw InsufficientBalanceException("Недостаточно средств на балансе")
        }
        if (!resp.isSuccessful) {
            Log.e("AiServerRepository", "ocr error ${resp.code}: ${resp.body?.string()}")
            return@withContext null
        }
        // optString does not throw on a missing "text" key, so a successful reply always returns a
        // non-null string and null means the request itself failed.
        org.json.JSONObject(resp.body!!.string()).optString("text")
    }.getOrElse { e ->
        if (e is InsufficientBalanceException || e !is Exception) throw e
        // Throwables that are not Exceptions, and the balance exception, were rethrown just above,
        // so only ordinary exceptions reach this log-and-null path.
        Log.e("AiServerRepository", "ocr exception", e)
        null
    }
}
