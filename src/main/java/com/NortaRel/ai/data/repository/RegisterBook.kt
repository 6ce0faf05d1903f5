/*
 * Registers a book's metadata and chapter layout with the server and returns the server's
 * BookRegistration, or null on failure. The chapter triples are serialized first, then embedded in
 * the request body together with whichever optional fields are present. Unlike the audio calls, a
 * 402 gets no special handling here. Every non-2xx status and every ordinary exception yields
 * null, while non-Exception throwables are rethrown.
 */
package com.NortaRel.ai.data.repository

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AiServerRepository.registerBook(
    accessToken: String,
    title: String,
    author: String,
    language: String,
    fileHash: String?,
    fileSizeBytes: Long,
    totalParagraphs: Int,
    chapters: List<Triple<String, Int, Int>>, // title, paragraphStart, paragraphEnd
): AiServerRepository.BookRegistration? = withContext(Dispatchers.IO) {
    runCatching {
        // Each triple becomes an object in list order. For example, ("Intro", 0, 12) gives
        // {"title":"Intro","paragraphStart":0,"paragraphEnd":12}.
        val chaptersJson = org.json.JSONArray().apply {
            chapters.forEach { (chapTitle, start, end) ->
                put(org.json.JSONObject().apply {
                    put("title", chapTitle)
                    put("paragraphStart", start)
                    put("paragraphEnd", end)
                })
            }
        }
        val body = org.json.JSONObject().apply {
            put("title",           title)
            put("author",          author)
            put("language",        language)
            // Optional fields are left out rather than sent empty: fileHash when null,
            // totalParagraphs when zero or negative, and chapters when the list is empty.
            if (fileHash != null) put("fileHash", fileHash)
            put("fileSizeBytes",   fileSizeBytes)
            if (totalParagraphs > 0) put("totalParagraphs", totalParagraphs)
            if (chapters.isNotEmpty()) put("chapters", chaptersJson)
        }.toString()

        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/api/books/register")
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute()

        if (!resp.isSuccessful) {
            Log.e("AiServerRepository", "registerBook failed: ${resp.code}")
            // Closing releases the response, since its body is never read on this path.
            resp.close()
            return@withContext null
        }
        // Only bookId is read with getString, so a reply without it throws JSONException and the
        // method returns null. The other fields use opt defaults, and isNew defaults to false.
        val json = org.json.JSONObject(resp.body!!.string())
        AiServerRepository.BookRegistration(
            bookId = json.getString("bookId"),
            title  = json.optString("title"),
            author = json.optString("author"),
            language = json.optString("language"),
            isNew  = json.optBoolean("isNew", false),
        )
    }.getOrElse { e ->
        if (e !is Exception) throw e
        Log.e("AiServerRepository", "registerBook exception", e)
        null
    }
}
