/*
 * Builds a paged, filtered library URL, runs a blocking authorized GET on the IO dispatcher and
 * returns the parsed voices with a more-pages flag. Every failure, whether an HTTP status, a
 * missing voices array or a parse error, yields an empty list with hasMore false, so callers
 * cannot tell an error from an empty last page.
 */
package com.NortaRel.ai.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Paginated voice library with filters */
suspend fun AiServerRepository.getLibraryVoices(
    accessToken: String,
    page: Int = 1,
    pageSize: Int = 50,
    search: String = "",
    language: String = "",
    gender: String = "",
    useCase: String = ""
): AiServerRepository.LibraryResult = withContext(Dispatchers.IO) {
    try {
        // page and pageSize go in as plain numbers. Each filter below is appended only when
        // non-blank and is URL-encoded as UTF-8, so a search of "a b" becomes search=a+b.
        val params = StringBuilder("$BASE_URL/api/voices/library?page=$page&pageSize=$pageSize")
        if (!search.isBlank()) params.append("&search=${java.net.URLEncoder.encode(search, "UTF-8")}")
        if (!language.isBlank()) params.append("&language=${java.net.URLEncoder.encode(language, "UTF-8")}")
        if (!gender.isBlank()) params.append("&gender=${java.net.URLEncoder.encode(gender, "UTF-8")}")
        if (!useCase.isBlank()) params.append("&useCase=${java.net.URLEncoder.encode(useCase, "UTF-8")}")
        val request = Request.Builder()
            .url(params.toString())
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        val resp = client.newCall(request).execute()
        if (!resp.isSuccessful) { resp.close(); return@withContext AiServerRepository.LibraryResult(emptyList(), false) }
        val json = org.json.JSONObject(resp.body!!.string())
        val voices = parseVoices(json.getJSONArray("voices"))
        // A response without hasMore is treated as the final page.
        val hasMore = json.optBoolean("hasMore", false)
        AiServerRepository.LibraryResult(voices, hasMore)
    } catch (e: Exception) {
        android.util.Log.e("AiServerRepository", "getLibraryVoices error", e)
        AiServerRepository.LibraryResult(emptyList(), false)
    }
}
