/*
 * Fetches registration options for a region from an HTTP endpoint and parses the JSON reply into
 * RegistrationOptions; a locally built fallback is also available. load runs the blocking request
 * on the IO dispatcher and returns a failed Result for transport errors, non-2xx statuses and
 * malformed JSON. Parsing is lenient: missing or blank fields take defaults, and unknown enum
 * strings map to a fixed value instead of throwing.
 */
package com.NortaRel.ai.data.repository

import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.RegistrationActionType
import com.NortaRel.ai.data.model.RegistrationFlow
import com.NortaRel.ai.data.model.RegistrationOptions
import com.NortaRel.ai.data.model.RegistrationProvider
import com.NortaRel.ai.data.model.RegistrationProviderId
import com.NortaRel.ai.data.model.fallbackRegistrationOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The default client waits at most 10 seconds to connect and 10 seconds for data; the base URL
 * default is read once, at construction.
 */
class RegistrationOptionsRepository(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val setskoPayApiBaseUrl: String = SETSKOPAY_API_BASE_URL
) {
    /**
     * The region is sent as its enum name, so RegionMode.Russia becomes regionMode=Russia.
     */
    suspend fun load(regionMode: RegionMode): Result<RegistrationOptions> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("$setskoPayApiBaseUrl/api/public/registration-options?regionMode=${regionMode.name}&platform=android")
                .get()
                .build()

            // execute blocks the calling thread, which is why the whole call runs on
            // Dispatchers.IO.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                // Throwing inside runCatching turns an HTTP error status into a failed Result that
                // carries the code.
                throw IllegalStateException("Registration options request failed: ${response.code}")
            }
            // A missing body becomes an empty string, which the JSON parser rejects, so that also
            // ends as a failure; only parsed results are marked as loaded from the network.
            parseRegistrationOptions(response.body?.string().orEmpty()).copy(loadedFromNetwork = true)
        }
    }

    /**
     * Returns the locally built options for the region, with no network access.
     */
    fun fallback(regionMode: RegionMode): RegistrationOptions {
        return fallbackRegistrationOptions(regionMode)
    }

    companion object {
        /**
         * The nortarel.server system property is read again on every access; if it is unset, a
         * built-in default base URL is used.
         */
        val SETSKOPAY_API_BASE_URL get() = System.getProperty("nortarel.server") ?: "https://api-stage.backend.example"

        fun parseRegistrationOptions(json: String): RegistrationOptions {
            val root = Json.parseToJsonElement(json).jsonObject
            val regionMode = parseRegionMode(root.string("regionMode"))
            // Only a case-insensitive "Russia" selects the Russia flow; any other value, or a
            // missing field, gives International.
            val registrationFlow = if (root.string("registrationFlow").equals("Russia", ignoreCase = true)) {
                RegistrationFlow.Russia
            } else {
                RegistrationFlow.International
            }
            // A missing providers array yields an empty list. For each provider, a missing enabled
            // means false, a missing visible means true, a blank regionMode inherits the top-level
            // one, and a blank url or disabledReason becomes null.
            val providers = root["providers"]?.jsonArray.orEmpty().map { item ->
                val providerObject = item.jsonObject
                RegistrationProvider(
                    id = parseProviderId(providerObject.string("id")),
                    title = providerObject.string("title"),
                    subtitle = providerObject.string("subtitle"),
                    enabled = providerObject.readBoolean("enabled"),
                    visible = providerObject.readBoolean("visible", default = true),
                    regionMode = parseRegionMode(providerObject.string("regionMode", regionMode.name)),
                    actionType = parseActionType(providerObject.string("actionType")),
                    url = providerObject.string("url").takeIf { it.isNotBlank() },
                    disabledReason = providerObject.string("disabledReason").takeIf { it.isNotBlank() }
                )
            }
            return RegistrationOptions(
                regionMode = regionMode,
                registrationFlow = registrationFlow,
                providers = providers
            )
        }

        internal fun parseRegionMode(value: String): RegionMode {
            return if (value.equals("Russia", ignoreCase = true)) RegionMode.Russia else RegionMode.International
        }

        /**
         * Matching ignores case, so "Google" maps to Google; an unknown id such as "github" falls
         * back to ExternalBrowser.
         */
        private fun parseProviderId(value: String): RegistrationProviderId {
            return when (value.lowercase(Locale.US)) {
                "google" -> RegistrationProviderId.Google
                "apple" -> RegistrationProviderId.Apple
                "vk" -> RegistrationProviderId.Vk
                "yandex" -> RegistrationProviderId.Yandex
                "email_password" -> RegistrationProviderId.EmailPassword
                "phone" -> RegistrationProviderId.Phone
                "external_browser" -> RegistrationProviderId.ExternalBrowser
                else -> RegistrationProviderId.ExternalBrowser
            }
        }

        /**
         * Missing or unknown action types become DisabledPlaceholder.
         */
        private fun parseActionType(value: String): RegistrationActionType {
            return when (value.lowercase(Locale.US)) {
                "oauth_browser" -> RegistrationActionType.OauthBrowser
                "native_email_password" -> RegistrationActionType.NativeEmailPassword
                "external_url" -> RegistrationActionType.ExternalUrl
                else -> RegistrationActionType.DisabledPlaceholder
            }
        }

        /**
         * A missing key and a blank value both give the default; a nested object or array makes
         * jsonPrimitive throw, which fails the parse.
         */
        private fun JsonObject.string(key: String, default: String = ""): String {
            return this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: default
        }

        /**
         * Gives the default when the key is missing or its value does not read as a boolean.
         */
        private fun JsonObject.readBoolean(key: String, default: Boolean = false): Boolean {
            return this[key]?.jsonPrimitive?.booleanOrNull ?: default
        }
    }
}
