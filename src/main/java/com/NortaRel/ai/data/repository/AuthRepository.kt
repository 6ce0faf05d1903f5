/*
 * Keeps two login sessions in one preferences file: a global session on BASE_URL and a Russian
 * identity session on SETSKOPAY_API_BASE_URL. register and login choose the backend from the
 * region mode through backendFor, then run the blocking HTTP call on the IO dispatcher. The
 * Russian path saves its SetskoPay tokens first. It then takes an account link grant, from the
 * login response or from the bridge outbox, and redeems it on BASE_URL, which writes the global
 * session as well. Each global save writes both the prefixed keys and the unprefixed legacy keys,
 * and HTTP or parsing failures come back as AuthResult.Error.
 */
package com.NortaRel.ai.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.NortaRel.ai.BuildConfig
import com.NortaRel.ai.data.model.AuthBackend
import com.NortaRel.ai.data.model.AuthFlow
import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.authBackendForRegion

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Auth repository for AI11Reader dual-session flows:
 * - Global AI11Reader session (BaseUrl backend)
 * - Russia identity-only session via SetskoPay (feature-flagged)
 */
class AuthRepository(private val context: Context) {

    companion object {
        /**
         * Both base URLs read the same "nortarel.server" system property, so setting it sends
         * global and SetskoPay calls to one host; when it is unset, each uses its own default.
         */
        val BASE_URL get() = System.getProperty("nortarel.server") ?: "https://api.books.example"
        val SETSKOPAY_API_BASE_URL get() = System.getProperty("nortarel.server") ?: "https://api-stage.payments.example"
        /**
         * The encrypted store and the plain fallback share this file name.
         */
        private const val PREFS_NAME = "ai11reader_auth"
        /**
         * The unprefixed keys are written by saveGlobalSession next to the global keys.
         * KEY_AUTH_BACKEND decides whether the getters return these legacy values.
         */
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_EMAIL = "email"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_ROLE = "role"
        private const val KEY_AUTH_BACKEND = "auth_backend"
        private const val KEY_REGION_MODE = "region_mode"

        /**
         * Global-session keys, which the getters read before the legacy keys.
         */
        private const val KEY_GLOBAL_ACCESS_TOKEN = "global_ai_access_token"
        private const val KEY_GLOBAL_REFRESH_TOKEN = "global_ai_refresh_token"
        private const val KEY_GLOBAL_EXPIRES_AT = "global_ai_expires_at_utc"
        private const val KEY_GLOBAL_USER_ID = "global_ai_user_id"
        private const val KEY_GLOBAL_DISPLAY_NAME = "global_ai_display_name"
        private const val KEY_GLOBAL_ROLE = "global_ai_role"

        /**
         * Only saveSetskoPaySession writes these Russian identity keys; a stored access token here
         * is what makes a Russian session exist.
         */
        private const val KEY_RU_ACCESS_TOKEN = "russian_identity_access_token"
        private const val KEY_RU_REFRESH_TOKEN = "russian_identity_refresh_token"
        private const val KEY_RU_USER_ID = "russian_identity_user_id"
        private const val KEY_RU_BRIDGE_SUBJECT = "russian_identity_bridge_subject"
        private const val KEY_RU_IDENTITY_EMAIL = "russian_identity_email"
        private const val KEY_RU_STATUS = "russian_identity_status"
        private const val KEY_RU_EXPIRES_AT = "russian_identity_expires_at_utc"

        private const val TAG = "AuthRepository"

        /**
         * Builds an AES256-GCM master key and opens an encrypted prefs file. Key names use
         * deterministic AES256-SIV so lookups by name still work, and values use AES256-GCM. Any
         * exception drops to the plain private prefs of the same name, so a SharedPreferences is
         * returned in both cases.
         */
        private fun createSecurePreferences(context: Context): SharedPreferences {
            return try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // Fallback to standard prefs if Keystore fails
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
        }

        fun backendFor(regionMode: RegionMode): AuthBackend = authBackendForRegion(regionMode)

        /**
         * The build-time flag is checked at the start of loginWithSetskoPay, which returns an
         * error before any network call when it is false.
         */
        fun isSetskoPayEnabled(): Boolean = BuildConfig.SETSKOPAY_ENABLED

        /**
         * An exhaustive when with no else, so a new AuthBackend value will not compile here until
         * it gets a path.
         */
        fun loginPathFor(backend: AuthBackend): String = when (backend) {
            AuthBackend.Ai11ReaderGlobal -> "/api/auth/login"
            AuthBackend.SetskoPayRussia -> "/api/mobile/auth/login"
        }

        /**
         * Branches are tried top-down, so status rules win over error codes. For example, 500 with
         * "user_disabled" gives the server-error text, while 403 with "user_disabled" reaches the
         * account-unavailable text. A 401 with a null code matches nothing and ends in the else
         * text.
         */
        fun mapLoginError(statusCode: Int, errorCode: String?): String = when {
            statusCode == 401 && errorCode == "invalid_credentials" -> "Неверный email или пароль"
            statusCode == 404 -> "Сервер авторизации недоступен"
            statusCode >= 500 -> "Ошибка сервера авторизации"
            errorCode == "email_not_verified" -> "Email не подтвержден"
            errorCode == "user_disabled" || errorCode == "user_locked" -> "Аккаунт недоступен"
            else -> "Ошибка сервера авторизации"
        }
    }

    /**
     * Opened once for each repository instance.
     */
    private val prefs: SharedPreferences = createSecurePreferences(context)

    /**
     * One client serves both backends. The interceptor asks
     * AppLanguageRuntime.currentLanguageTag() for the Accept-Language header on each request, so a
     * language change applies to the next call; connect and read each time out after 15 seconds.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Accept-Language", AppLanguageRuntime.currentLanguageTag())
                    .build(),
            )
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * True when either half of dualSessionState has an access token; the state is built up to
     * twice per read.
     */
    val isLoggedIn: Boolean
        get() = dualSessionState().hasGlobalSession || dualSessionState().hasRussianSession

    /**
     * The global key wins. The legacy token is returned only while KEY_AUTH_BACKEND names the
     * global backend, so after a SetskoPay-only save the result is null unless a global token
     * exists.
     */
    val accessToken: String?
        get() {
            val global = prefs.getString(KEY_GLOBAL_ACCESS_TOKEN, null)
            if (global != null) return global
            val legacy = prefs.getString(KEY_ACCESS_TOKEN, null)
            return legacy.takeIf { prefs.getString(KEY_AUTH_BACKEND, null) == AuthBackend.Ai11ReaderGlobal.name }
        }

    val russianAccessToken: String?
        get() = prefs.getString(KEY_RU_ACCESS_TOKEN, null)

    /**
     * Same rule as accessToken: global key first, then the legacy id only under the global
     * backend.
     */
    val userId: String?
        get() {
            val global = prefs.getString(KEY_GLOBAL_USER_ID, null)
            if (global != null) return global
            val legacy = prefs.getString(KEY_USER_ID, null)
            return legacy.takeIf { prefs.getString(KEY_AUTH_BACKEND, null) == AuthBackend.Ai11ReaderGlobal.name }
        }

    /**
     * Unlike accessToken, there is no backend check: the global name, then the legacy name, then
     * an empty string.
     */
    val displayName: String
        get() = prefs.getString(KEY_GLOBAL_DISPLAY_NAME, null)
            ?: prefs.getString(KEY_DISPLAY_NAME, "")
            ?: ""

    /**
     * Reads only the legacy key and gives an empty string unless the stored backend is global. A
     * redeemed Russian link sets it to global, so the email becomes visible then.
     */
    val email: String
        get() = prefs.getString(KEY_EMAIL, "")
            ?.takeIf { prefs.getString(KEY_AUTH_BACKEND, null) == AuthBackend.Ai11ReaderGlobal.name }
            ?: ""

    /**
     * Builds a snapshot from prefs at call time. Each half is null when its access token is
     * missing; status defaults to "active" and role to "reader".
     */
    fun dualSessionState(): DualSessionState {
        val russian = prefs.getString(KEY_RU_ACCESS_TOKEN, null)?.let {
            RussianIdentitySession(
                accessToken = it,
                refreshToken = prefs.getString(KEY_RU_REFRESH_TOKEN, null),
                russianUserId = prefs.getString(KEY_RU_USER_ID, null),
                bridgeSubject = prefs.getString(KEY_RU_BRIDGE_SUBJECT, null),
                russianIdentityEmail = prefs.getString(KEY_RU_IDENTITY_EMAIL, null),
                status = prefs.getString(KEY_RU_STATUS, "active") ?: "active",
                expiresAtUtc = prefs.getString(KEY_RU_EXPIRES_AT, null),
            )
        }
        // Goes through the accessToken getter, so a legacy token counts here when the backend is
        // global.
        val global = accessToken?.let {
            GlobalAiSession(
                accessToken = it,
                refreshToken = prefs.getString(KEY_GLOBAL_REFRESH_TOKEN, null),
                userId = userId,
                displayName = displayName,
                role = prefs.getString(KEY_GLOBAL_ROLE, "reader") ?: "reader",
                expiresAtUtc = prefs.getString(KEY_GLOBAL_EXPIRES_AT, null),
            )
        }
        return DualSessionState(russian = russian, global = global)
    }

    /**
     * The Russia backend has no separate registration. It runs the SetskoPay login with
     * isRegistrationAttempt so that a 404 gets its own message, and displayName is ignored on that
     * path.
     */
    suspend fun register(
        email: String,
        password: String,
        displayName: String,
        regionMode: RegionMode = RegionMode.International,
    ): AuthResult = withContext(Dispatchers.IO) {
        when (backendFor(regionMode)) {
            AuthBackend.SetskoPayRussia -> loginWithSetskoPay(email, password, regionMode, isRegistrationAttempt = true)
            AuthBackend.Ai11ReaderGlobal -> postGlobalRegister(email, password, displayName)
        }
    }

    suspend fun login(
        email: String,
        password: String,
        regionMode: RegionMode = RegionMode.International,
    ): AuthResult = withContext(Dispatchers.IO) {
        // The resolved backend is passed on only for logging in postGlobalLogin.
        when (val backend = backendFor(regionMode)) {
            AuthBackend.SetskoPayRussia -> loginWithSetskoPay(email, password, regionMode, isRegistrationAttempt = false)
            AuthBackend.Ai11ReaderGlobal -> postGlobalLogin(email, password, backend, regionMode)
        }
    }

    /**
     * Posts credentials to SetskoPay, stores the Russian session, then links it to a global
     * session. The whole call returns the link result, not the SetskoPay result.
     */
    private fun loginWithSetskoPay(
        email: String,
        password: String,
        regionMode: RegionMode,
        isRegistrationAttempt: Boolean = false,
    ): AuthResult {
        if (!isSetskoPayEnabled()) return AuthResult.Error("SetskoPay is disabled in this build")
        val backend = AuthBackend.SetskoPayRussia
        val path = loginPathFor(backend)
        val endpoint = "$SETSKOPAY_API_BASE_URL$path"
        // Only the path is logged; the host, email and password are not.
        Log.i(TAG, "auth route regionMode=$regionMode backend=$backend flow=${AuthFlow.EmailPasswordNative} endpoint=$path")
        return try {
            val json = JSONObject().apply {
                put("email", email)
                put("password", password)
                put("platform", "android")
                put("deviceName", "Android")
            }
            val request = Request.Builder()
                .url(endpoint)
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            // The body stream is read once here; a missing body becomes an empty string.
            val responseBody = response.body?.string().orEmpty()
            Log.i(TAG, "auth response backend=$backend endpoint=$path status=${response.code}")
            if (!response.isSuccessful) {
                // A non-JSON or empty error body gives a null code, so mapLoginError then decides
                // by status alone.
                val error = runCatching { JSONObject(responseBody) }.getOrNull()
                val code = error?.optString("error")?.takeIf { it.isNotBlank() }
                // Only a registration attempt that gets 404 uses the Russia-specific text; every
                // other failure goes through mapLoginError.
                val safeMessage = if (isRegistrationAttempt && response.code == 404) {
                    "Для России вход выполняется через SetskoPay"
                } else {
                    mapLoginError(response.code, code)
                }
                return AuthResult.Error(safeMessage)
            }
            // A malformed success body throws JSONException, which the generic catch turns into
            // the server-error text. saveSetskoPaySession uses getString for both tokens, so a
            // missing token throws before anything is written.
            val payload = JSONObject(responseBody)
            // The Russian tokens are stored before linking because fetchAccountLinkGrant needs
            // russianAccessToken. If linking then fails, the Russian session stays stored and
            // isLoggedIn is true.
            saveSetskoPaySession(payload, backend, regionMode)
            val loginGrant = payload.optJSONObject("accountLinkGrant")
            Log.i(TAG, "RU login started regionMode=$regionMode provider=SetskoPay")
            Log.i(TAG, "SetskoPay login success accountLinkGrantPresent=${loginGrant != null}")
            completeRussianGlobalLink(loginGrant)
        } catch (e: IOException) {
            Log.w(TAG, "auth network error backend=$backend endpoint=$path message=${e.javaClass.simpleName}")
            AuthResult.Error("Не удалось подключиться к серверу авторизации")
        } catch (e: Exception) {
            Log.w(TAG, "auth failed backend=$backend endpoint=$path message=${e.javaClass.simpleName}")
            AuthResult.Error("Ошибка сервера авторизации")
        }
    }

    /**
     * Registers on the global backend and, on success, stores the returned session exactly as a
     * login does.
     */
    private fun postGlobalRegister(email: String, password: String, displayName: String): AuthResult {
        return try {
            val json = JSONObject().apply {
                put("email", email)
                put("password", password)
                put("displayName", displayName)
            }
            val request = Request.Builder()
                .url("$BASE_URL/api/auth/register")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val obj = JSONObject(body)
                // The session is saved before the user is parsed. Both read getJSONObject("user"),
                // so a missing user throws and ends in the generic error with nothing written.
                saveGlobalSession(obj)
                AuthResult.Success(parseGlobalUser(obj))
            } else {
                val errObj = runCatching { JSONObject(body) }.getOrNull()
                // The status-code fallback text appears when the body is not JSON or has no "error".
                AuthResult.Error(errObj?.optString("error")?.ifEmpty { null } ?: "Ошибка регистрации (${response.code})")
            }
        } catch (e: IOException) {
            // Unlike the login paths, this text includes the exception message.
            AuthResult.Error("Нет подключения к серверу: ${e.message}")
        } catch (e: Exception) {
            AuthResult.Error("Ошибка сервера авторизации")
        }
    }

    private fun postGlobalLogin(
        email: String,
        password: String,
        backend: AuthBackend,
        regionMode: RegionMode,
    ): AuthResult {
        return try {
            // Fixed to the global login path; the backend argument only labels the log lines.
            val path = "/api/auth/login"
            Log.i(TAG, "auth route regionMode=$regionMode backend=$backend flow=${AuthFlow.EmailPasswordNative} endpoint=$path")
            val json = JSONObject().apply {
                put("email", email)
                put("password", password)
            }
            val request = Request.Builder()
                .url("$BASE_URL$path")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""

            Log.i(TAG, "auth response backend=$backend endpoint=$path status=${response.code}")
            if (response.isSuccessful) {
                val obj = JSONObject(body)
                // A 2xx body without accessToken, refreshToken, user id or displayName throws
                // before apply, so no partial session is stored.
                saveGlobalSession(obj)
                AuthResult.Success(parseGlobalUser(obj))
            } else {
                val errObj = runCatching { JSONObject(body) }.getOrNull()
                // Unlike mapLoginError, any 401 gives the wrong-password text whatever the body
                // says. The status-code fallback appears when the body is not JSON or has no
                // "error".
                val message = when (response.code) {
                    401 -> "Неверный email или пароль"
                    404 -> "Сервер авторизации недоступен"
                    in 500..599 -> "Ошибка сервера авторизации"
                    else -> errObj?.optString("error")?.ifEmpty { null } ?: "Ошибка входа (${response.code})"
                }
                AuthResult.Error(message)
            }
        } catch (e: IOException) {
            AuthResult.Error("Не удалось подключиться к серверу авторизации")
        } catch (e: Exception) {
            AuthResult.Error("Ошибка сервера авторизации")
        }
    }

    /**
     * A grant from the login response is preferred, and a null one triggers the outbox lookup. The
     * grant is posted as the "grant" field. On success, the global session is saved with
     * RegionMode.Russia, which also sets KEY_AUTH_BACKEND back to the global backend.
     */
    private fun completeRussianGlobalLink(loginGrant: JSONObject?): AuthResult {
        val grant = loginGrant ?: fetchAccountLinkGrant()
        if (grant == null) {
            Log.w(TAG, "Ai11Reader redeem skipped accountLinkGrantPresent=false")
            return AuthResult.Error("Не удалось подключить сессию Ai11Reader")
        }
        return try {
            Log.i(TAG, "Ai11Reader redeem started endpoint=/api/mobile/russia/link-grants/redeem")
            val body = JSONObject().put("grant", grant).toString()
            val request = Request.Builder()
                .url("$BASE_URL/api/mobile/russia/link-grants/redeem")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string().orEmpty()
            Log.i(
                TAG,
                "auth response backend=${AuthBackend.Ai11ReaderGlobal} endpoint=/api/mobile/russia/link-grants/redeem status=${response.code}",
            )
            if (!response.isSuccessful) {
                Log.w(TAG, "Ai11Reader redeem failure status=${response.code}")
                return AuthResult.Error("Не удалось подключить сессию Ai11Reader")
            }
            val obj = JSONObject(responseBody)
            saveGlobalSession(obj, RegionMode.Russia)
            val user = parseGlobalUser(obj)
            // Reads back through the getter; SharedPreferences.apply updates the in-memory values
            // at once, so the new token is already visible.
            val primarySessionSaved = !accessToken.isNullOrBlank()
            Log.i(
                TAG,
                "Ai11Reader redeem success displayName=${user.displayName} balanceCredits=${user.balanceCredits} primarySessionSaved=$primarySessionSaved",
            )
            Log.i(
                TAG,
                "auth bridge complete regionMode=Russia provider=SetskoPay aiUserId=${user.id} bridgeSubject=${shortSubject(prefs.getString(KEY_RU_BRIDGE_SUBJECT, null))} balanceCredits=${user.balanceCredits} tokenType=Ai11ReaderPrimary",
            )
            AuthResult.Success(user)
        } catch (e: IOException) {
            Log.w(TAG, "auth network error backend=${AuthBackend.Ai11ReaderGlobal} endpoint=/api/mobile/russia/link-grants/redeem message=${e.javaClass.simpleName}")
            AuthResult.Error("Не удалось подключить сессию Ai11Reader")
        } catch (e: Exception) {
            Log.w(TAG, "auth failed backend=${AuthBackend.Ai11ReaderGlobal} endpoint=/api/mobile/russia/link-grants/redeem message=${e.javaClass.simpleName}")
            AuthResult.Error("Не удалось подключить сессию Ai11Reader")
        }
    }

    /**
     * Fetches the SetskoPay bridge outbox with the Russian bearer token. It returns the first
     * event whose envelope eventType is "AccountLinkGrant", as the whole event rather than its
     * envelope. It returns null when there is no token, on a non-2xx status, when "events" is
     * missing, when nothing matches, or on any exception.
     */
    private fun fetchAccountLinkGrant(): JSONObject? {
        val russianToken = russianAccessToken ?: return null
        return try {
            val request = Request.Builder()
                .url("$SETSKOPAY_API_BASE_URL/api/mobile/bridge/outbox")
                .header("Authorization", "Bearer $russianToken")
                .get()
                .build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string().orEmpty()
            Log.i(
                TAG,
                "auth response backend=${AuthBackend.SetskoPayRussia} endpoint=/api/mobile/bridge/outbox status=${response.code}",
            )
            if (!response.isSuccessful) return null
            val payload = JSONObject(responseBody)
            val events = payload.optJSONArray("events") ?: return null
            for (index in 0 until events.length()) {
                // Entries that are not objects, or that lack an envelope, are skipped rather than
                // ending the search.
                val event = events.optJSONObject(index) ?: continue
                val envelope = event.optJSONObject("envelope") ?: continue
                if (envelope.optString("eventType") == "AccountLinkGrant") return event
            }
            null
        } catch (e: IOException) {
            Log.w(TAG, "auth network error backend=${AuthBackend.SetskoPayRussia} endpoint=/api/mobile/bridge/outbox message=${e.javaClass.simpleName}")
            null
        } catch (e: Exception) {
            Log.w(TAG, "auth failed backend=${AuthBackend.SetskoPayRussia} endpoint=/api/mobile/bridge/outbox message=${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Clears every key, so the global, Russian and legacy sessions all end together.
     */
    fun logout() {
        prefs.edit().clear().apply()
    }

    /**
     * Writes the global keys and the legacy copies in one edit. The expiry takes expiresAtUtc,
     * then expiresAt, then an empty string. The required getString fields throw before apply, so a
     * bad payload writes nothing.
     */
    private fun saveGlobalSession(json: JSONObject, regionMode: RegionMode = RegionMode.International) {
        val user = json.getJSONObject("user")
        val emailValue = user.optString("email", "")
        prefs.edit()
            .putString(KEY_GLOBAL_ACCESS_TOKEN, json.getString("accessToken"))
            .putString(KEY_GLOBAL_REFRESH_TOKEN, json.getString("refreshToken"))
            .putString(KEY_GLOBAL_EXPIRES_AT, json.optString("expiresAtUtc", json.optString("expiresAt", "")))
            .putString(KEY_GLOBAL_USER_ID, user.getString("id"))
            .putString(KEY_GLOBAL_DISPLAY_NAME, user.getString("displayName"))
            .putString(KEY_GLOBAL_ROLE, user.optString("role", "reader"))
            .putString(KEY_ACCESS_TOKEN, json.getString("accessToken"))
            .putString(KEY_REFRESH_TOKEN, json.getString("refreshToken"))
            .putString(KEY_USER_ID, user.getString("id"))
            .putString(KEY_EMAIL, emailValue)
            .putString(KEY_DISPLAY_NAME, user.getString("displayName"))
            .putString(KEY_ROLE, user.optString("role", "reader"))
            .putString(KEY_AUTH_BACKEND, AuthBackend.Ai11ReaderGlobal.name)
            .putString(KEY_REGION_MODE, regionMode.name)
            .apply()
    }

    /**
     * Writes only the Russian keys and leaves the global keys as they were. Setting
     * KEY_AUTH_BACKEND to this backend makes the getters stop returning any older legacy global
     * values.
     */
    private fun saveSetskoPaySession(json: JSONObject, backend: AuthBackend, regionMode: RegionMode) {
        prefs.edit()
            .putString(KEY_RU_ACCESS_TOKEN, json.getString("accessToken"))
            .putString(KEY_RU_REFRESH_TOKEN, json.getString("refreshToken"))
            .putString(KEY_RU_EXPIRES_AT, json.optString("expiresAtUtc", ""))
            .putString(KEY_RU_USER_ID, json.optString("russianUserId", ""))
            .putString(KEY_RU_BRIDGE_SUBJECT, json.optString("bridgeSubject", ""))
            .putString(KEY_RU_IDENTITY_EMAIL, json.optString("russianIdentityEmail", ""))
            .putString(KEY_RU_STATUS, "active")
            .putString(KEY_AUTH_BACKEND, backend.name)
            .putString(KEY_REGION_MODE, regionMode.name)
            .apply()
    }

    private fun parseGlobalUser(json: JSONObject): AuthUser {
        val user = json.getJSONObject("user")
        // wallet is optional, so balanceCredits is 0.0 when it is absent. balanceRub is always 0.0
        // here.
        val wallet = json.optJSONObject("wallet")
        return AuthUser(
            id = user.getString("id"),
            email = user.optString("email", ""),
            displayName = user.getString("displayName"),
            role = user.optString("role", "reader"),
            balanceRub = 0.0,
            balanceCredits = wallet?.optDouble("balanceCredits", 0.0) ?: 0.0,
        )
    }

    /**
     * Uses bridgeSubject as the id, with a fixed display name, a fixed role and zero balances; a
     * missing bridgeSubject throws.
     */
    private fun parseSetskoPayUser(json: JSONObject): AuthUser {
        return AuthUser(
            id = json.getString("bridgeSubject"),
            email = "",
            displayName = "Ai11Reader",
            role = "russian_identity",
            balanceRub = 0.0,
            balanceCredits = 0.0,
        )
    }

    /**
     * For example, "abcdefghij" becomes "abcdefgh...", while null or anything shorter than eight
     * characters becomes "unknown".
     */
    private fun shortSubject(value: String?): String = value?.takeIf { it.length >= 8 }?.take(8)?.plus("...") ?: "unknown"
}
