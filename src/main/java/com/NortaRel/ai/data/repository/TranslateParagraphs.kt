/*
 * Sends the paragraphs as a JSON array to the translation endpoint with a bearer token, on the IO
 * dispatcher, and returns the strings from the response's "paragraphs" array in their order. The
 * outcome depends on the status code: 402 becomes an exception for the caller, while any other
 * failure, bad JSON or network error is logged and the input list comes back unchanged.
 */
package com.NortaRel.ai.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Переводит список параграфов через AI Server.
 * sourceLang передаётся только если не null.
 * При недостаточном балансе выбрасывает [InsufficientBalanceException].
 * При прочих ошибках возвращает исходный список без изменений.
 */
suspend fun translateParagraphs(
    accessToken: String,
    paragraphs: List<String>,
    targetLang: String,
    sourceLang: String?): List<String> {
    return withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("paragraphs", JSONArray(paragraphs))
                put("targetLang", targetLang)
                if (sourceLang != null) put("sourceLang", sourceLang)
            }.toString()

            val request = Request.Builder()
                .url("${AiServerRepository.BASE_URL}/api/audio/translate")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()

            val response = AiServerRepository.client.newCall(request).execute()
            // Branch order matters: 402 is checked before the general non-success case, which
            // would otherwise swallow it.
            when {
                response.code == 402 -> {
                    Log.w(
                        "AiServerRepository",
                        "translate: недостаточно баланса"
                    )
                    // The response is closed here because its body is never read before throwing.
                    response.close()
                    throw InsufficientBalanceException("Недостаточно средств на балансе")
                }
                !response.isSuccessful -> {
                    Log.e("AiServerRepository", "translate error ${response.code}: ${response.body?.string()}")
                    paragraphs
                }
                else -> {
                    // A missing body throws on the non-null assertion; the general catch turns
                    // that into the original list.
                    val body = response.body!!.string()
                    val resJson = JSONObject(body)
                    // A missing or non-array "paragraphs" key throws JSONException, giving the
                    // original list; the returned count follows the server array and is not
                    // checked against the input size.
                    val arr = resJson.getJSONArray("paragraphs")
                    (0 until arr.length()).map { arr.getString(it) }
                }
            }
        } catch (e: InsufficientBalanceException) {
            // Rethrown so the general catch below does not turn a balance error into an unchanged
            // result.
            throw e
        } catch (e: Exception) {
            Log.e("AiServerRepository", "translate exception", e)
            paragraphs
        }
    }
}
