/*
 * Asks the server to drop the cached audio for one paragraph of the current job, authenticating
 * with a bearer token.
 */
package com.NortaRel.ai.ui.viewmodel

import android.util.Log

import com.NortaRel.ai.data.repository.AiServerRepository

import okhttp3.Request

internal suspend fun ReaderViewModel.deleteParagraphCache(paragraphIndex: Int, accessToken: String) {
    try {
        val request = Request.Builder()
            .url("${AiServerRepository.BASE_URL}/api/stream/$currentJobId/$paragraphIndex")
            .header("Authorization", "Bearer $accessToken")
            .delete()
            .build()
        // The response is closed without reading its status. Any exception is only logged, so the
        // caller never sees a failure.
        httpClient.newCall(request).execute().close()
    } catch (e: Exception) {
        Log.w(TAG, "Delete cache error: ${e.message}")
    }
}
