/*
 * Reports the client's detected region to the server and maps the reply into a
 * ClientRegionResponse. Each of its three mode fields is passed through parseRegionMode. Unlike
 * the sibling calls, it sends no bearer token and has no runCatching. A network failure, a non-2xx
 * status or malformed JSON therefore reaches the caller as an exception.
 */
package com.NortaRel.ai.data.repository

import com.NortaRel.ai.data.model.ClientRegion
import com.NortaRel.ai.data.repository.RegistrationOptionsRepository.Companion.parseRegionMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AiServerRepository.postClientRegion(region: ClientRegion): AiServerRepository.ClientRegionResponse =
    withContext(Dispatchers.IO) {
        val body = org.json.JSONObject().apply {
            put("countryCode", region.countryCode)
            put("source", region.source.wireName)
            put("isRussia", region.isRussia)
            put("detectedAt", region.detectedAt)
        }.toString()

        val resp = client.newCall(
            Request.Builder()
                .url("${BASE_URL}/api/client/region")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()

        // The response is closed before error() throws an IllegalStateException, so the failure
        // path does not leave it open.
        if (!resp.isSuccessful) { resp.close(); error("client region failed: ${resp.code}") }
        // A null body becomes an empty string, which the JSONObject constructor rejects with an
        // exception. Missing keys give optString's default, which is passed on to parseRegionMode.
        val json = org.json.JSONObject(resp.body?.string().orEmpty())
        AiServerRepository.ClientRegionResponse(
            regionMode = parseRegionMode(json.optString("regionMode")),
            registrationFlow = parseRegionMode(json.optString("registrationFlow")),
            paymentFlow = parseRegionMode(json.optString("paymentFlow")),
        )
    }
