package com.NortaRel.ai.data.repository

import com.NortaRel.ai.BuildConfig
import com.NortaRel.ai.data.model.RegionMode
import okhttp3.OkHttpClient
import org.json.JSONArray
import java.util.concurrent.TimeUnit

/**
 * Client of the AI book server. The calls themselves are extension functions in the files beside
 * this one. The JVM system property nortarel.server, when set, replaces the server address.
 */
object AiServerRepository {
    val BASE_URL: String get() = System.getProperty("nortarel.server") ?: BuildConfig.AI11READER_API_BASE_URL

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    data class VoiceItem(
        val voiceId: String,
        val name: String,
        val voiceType: String,
        val gender: String,
        val description: String,
        val category: String,
        val language: String,
        val previewUrl: String
    )

    data class LibraryResult(val voices: List<VoiceItem>, val hasMore: Boolean)

    data class BookRegistration(
        val bookId: String,
        val title: String,
        val author: String,
        val language: String,
        val isNew: Boolean
    )

    data class ClientRegionResponse(
        val regionMode: RegionMode,
        val registrationFlow: RegionMode,
        val paymentFlow: RegionMode
    )

    enum class BookStatusResult { READY, NOT_REGISTERED, ACCESS_DENIED, UNAUTHORIZED, NETWORK_ERROR }

    /** jobId is set on success; otherwise errorCode carries the server's errorCode, if any. */
    data class AudioJobResult(val jobId: String?, val errorCode: String?)

    /** Reads a voices array; absent fields become empty strings. */
    fun parseVoices(arr: JSONArray): List<VoiceItem> = (0 until arr.length()).map { i ->
        val v = arr.getJSONObject(i)
        VoiceItem(
            voiceId = v.optString("voiceId"),
            name = v.optString("name"),
            voiceType = v.optString("voiceType"),
            gender = v.optString("gender"),
            description = v.optString("description"),
            category = v.optString("category"),
            language = v.optString("language"),
            previewUrl = v.optString("previewUrl")
        )
    }
}
