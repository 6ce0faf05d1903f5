/*
 * Finds the client's country code and keeps it in a private preferences file. getSavedRegion
 * rebuilds a ClientRegion from the stored keys. detectAndSync returns a manually chosen region
 * unchanged. Otherwise it detects a country from the SIM, network or locale, saves it, posts it to
 * the server and saves it again with the mode the server returns. saveManualCountry stores a user
 * choice with the override flag, so later syncs keep it.
 */
package com.NortaRel.ai.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.NortaRel.ai.data.model.ClientRegion
import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.RegionSource
import com.NortaRel.ai.data.model.regionModeForCountry
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegionRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences("client_region", Context.MODE_PRIVATE)

    fun getSavedRegion(): ClientRegion? {
        // A missing or blank country counts as nothing saved, and null tells the caller to detect.
        val code = prefs.getString(KEY_COUNTRY, null) ?: return null
        if (code.isBlank()) return null
        // An unknown stored source name makes valueOf throw, and runCatching turns that into
        // Locale.
        val source = runCatching {
            RegionSource.valueOf(prefs.getString(KEY_SOURCE, RegionSource.Locale.name)!!)
        }.getOrDefault(RegionSource.Locale)
        return ClientRegion(
            countryCode = code,
            source = source,
            isRussia = code.equals("RU", ignoreCase = true),
            detectedAt = prefs.getString(KEY_DETECTED_AT, "") ?: "",
            regionMode = runCatching {
                // The default mode comes from the country, and a stored name that fails valueOf
                // also falls back to that mode.
                RegionMode.valueOf(prefs.getString(KEY_REGION_MODE, regionModeForCountry(code).name)!!)
            }.getOrDefault(regionModeForCountry(code)),
            userOverride = prefs.getBoolean(KEY_USER_OVERRIDE, false),
        )
    }

    // A manually chosen region is kept; otherwise the region is detected, saved and its mode taken from the server.
    suspend fun detectAndSync(preferPermissionSource: Boolean = false): ClientRegion = withContext(Dispatchers.IO) {
        val saved = getSavedRegion()
        if (saved?.userOverride == true) return@withContext saved
        val detected = detectRegion(preferPermissionSource)
        // Saved before the network call, so a failed server post still leaves the detected region
        // stored.
        saveRegion(detected)
        // Any exception from the server call becomes null, which keeps the locally derived mode.
        val response = runCatching { AiServerRepository.postClientRegion(detected) }.getOrNull()
        if (response != null) {
            // This second write changes only regionMode, to the value from the server.
            saveRegion(detected.copy(regionMode = response.regionMode))
        }
        response?.let { detected.copy(regionMode = it.regionMode) } ?: detected
    }

    fun saveManualCountry(countryCode: String): ClientRegion {
        // An input of " de " becomes "DE", while "DEU" or an empty string falls back to US.
        val code = normalizeCountry(countryCode) ?: "US"
        // regionMode keeps its constructor default here, and userOverride true makes detectAndSync
        // return this region without detecting.
        return ClientRegion(
            countryCode = code,
            source = RegionSource.Manual,
            isRussia = code == "RU",
            detectedAt = Instant.now().toString(),
            userOverride = true,
        ).also(::saveRegion)
    }

    private fun detectRegion(preferPermissionSource: Boolean): ClientRegion {
        val simOrNetwork = simOrNetworkCountry()
        // The order is SIM, then network, then configuration locale, then default locale, then US.
        val country = simOrNetwork ?: localeCountry() ?: "US"
        val coarsePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // DeviceLocation is only a label, since the country still comes from SIM or network. With
        // preferPermissionSource true, permission denied and SIM "fr", the result is FR with
        // source Sim.
        val source = when {
            preferPermissionSource && coarsePermission && simOrNetwork != null -> RegionSource.DeviceLocation
            simOrNetwork != null -> RegionSource.Sim
            else -> RegionSource.Locale
        }
        return ClientRegion(
            countryCode = country,
            source = source,
            isRussia = country == "RU",
            detectedAt = Instant.now().toString(),
        )
    }

    private fun saveRegion(region: ClientRegion) {
        // apply writes to disk asynchronously, but the in-memory values update at once, so a later
        // getSavedRegion sees them.
        prefs.edit()
            .putString(KEY_COUNTRY, region.countryCode)
            .putString(KEY_SOURCE, region.source.name)
            .putString(KEY_REGION_MODE, region.regionMode.name)
            .putString(KEY_DETECTED_AT, region.detectedAt)
            .putBoolean(KEY_USER_OVERRIDE, region.userOverride)
            .apply()
    }

    private fun simOrNetworkCountry(): String? {
        // With no TelephonyManager, null sends detection on to the locale.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
        // A blank SIM country fails normalization and falls through to the network country.
        return normalizeCountry(telephony.simCountryIso) ?: normalizeCountry(telephony.networkCountryIso)
    }

    private fun localeCountry(): String? {
        val locale = context.resources.configuration.locales[0]
        return normalizeCountry(locale.country) ?: normalizeCountry(Locale.getDefault().country)
    }

    /**
     * Locale.US keeps uppercasing independent of the device language, and any length other than
     * two yields null.
     */
    private fun normalizeCountry(countryCode: String?): String? =
        countryCode?.trim()?.uppercase(Locale.US)?.takeIf { it.length == 2 }

    companion object {
        /**
         * These key names are the stored format, so renaming one leaves values already saved under
         * the old name unread.
         */
        private const val KEY_COUNTRY = "countryCode"
        private const val KEY_SOURCE = "source"
        private const val KEY_REGION_MODE = "regionMode"
        private const val KEY_DETECTED_AT = "detectedAt"
        private const val KEY_USER_OVERRIDE = "userOverride"
    }
}
