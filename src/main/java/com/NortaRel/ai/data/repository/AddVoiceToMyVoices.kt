/*
 * Posts the library voice to the user's voice list with a JSON body and maps the outcome to a
 * Boolean. A non-2xx reply and a thrown exception both give false; each is logged first.
 */
package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Adds a library voice to the user's voices. Returns true when the server accepted it. */
suspend fun AiServerRepository.addVoiceToMyVoices(
    accessToken: String,
    publicUserId: String,
    voiceId: String,
    voiceName: String,
): Boolean = withContext(Dispatchers.IO) {
    try {
        // The server reads the display name from the key "name", not "voiceName".
        val body = org.json.JSONObject().apply {
            put("publicUserId", publicUserId)
            put("voiceId",      voiceId)
            put("name",         voiceName)
        }.toString()
        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/api/voices/my")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()
        if (!resp.isSuccessful) Log.e("AiServerRepository", "addVoiceToMyVoices error ${resp.code}")
        // The response is closed before returning; isSuccessful only checks the status code, so
        // reading it afterwards is still valid.
        resp.close()
        resp.isSuccessful
    } catch (e: Exception) {
        Log.e("AiServerRepository", "addVoiceToMyVoices exception", e)
        false
    }
}
