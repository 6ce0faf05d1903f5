/*
 * Runs RegionRepository.detectAndSync against Robolectric's TelephonyManager shadow and resource
 * qualifiers, and checks the returned country and source. A new repository instance then reads the
 * saved region through getSavedRegion. Each case changes one input: the SIM or network country,
 * the locale, a granted location permission, or a manual country saved before detection.
 */
package com.NortaRel.ai.data

import android.Manifest
import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.RegionSource
import com.NortaRel.ai.data.repository.RegionRepository
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Region detection: SIM, then network, then locale, then "US". No server is reachable here (the
 * post of the region fails), so the detected region and its locally derived mode are what stay.
 */
@RunWith(RobolectricTestRunner::class)
class RegionRepositoryTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow lets each test set the SIM and network country ISO codes.
     */
    private val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    /**
     * Captured when the test instance is built, so restoreLocale can undo Locale.setDefault for
     * later tests.
     */
    private val defaultLocale = Locale.getDefault()

    @After fun restoreLocale() = Locale.setDefault(defaultLocale)

    /**
     * runBlocking because detectAndSync suspends. A new repository on each call keeps in-memory
     * state from carrying between detections.
     */
    private fun detect(preferPermissionSource: Boolean = false) =
        runBlocking { RegionRepository(context).detectAndSync(preferPermissionSource) }

    @Test
    fun simComesBeforeNetworkAndNetworkBeforeLocale() {
        // Sets the configuration locale; France is the locale fallback, which the SIM and network
        // here must beat.
        RuntimeEnvironment.setQualifiers("fr-rFR")
        telephony.setSimCountryIso("ru")
        telephony.setNetworkCountryIso("de")
        val fromSim = detect()
        assertEquals("RU" to RegionSource.Sim, fromSim.countryCode to fromSim.source)
        // A separate instance reads the saved region back, so detection must have stored it. RU
        // maps to RegionMode.Russia.
        assertEquals(RegionMode.Russia, RegionRepository(context).getSavedRegion()!!.regionMode)

        telephony.setSimCountryIso("")
        // A padded, lower-case network code is expected back trimmed and upper-cased. The asserted
        // source is still Sim.
        telephony.setNetworkCountryIso(" de ")
        val fromNetwork = detect()
        assertEquals("DE" to RegionSource.Sim, fromNetwork.countryCode to fromNetwork.source)
        assertEquals(RegionMode.International, RegionRepository(context).getSavedRegion()!!.regionMode)
    }

    @Test
    fun withoutTelephonyTheLocaleCountryIsUsedAndWithoutOneUS() {
        telephony.setSimCountryIso("")
        telephony.setNetworkCountryIso("")
        RuntimeEnvironment.setQualifiers("fr-rFR")
        val fromLocale = detect()
        assertEquals("FR" to RegionSource.Locale, fromLocale.countryCode to fromLocale.source)

        // Both the configuration and the default locale lose their country, so no country is found
        // and the expected result is "US" with source Locale.
        RuntimeEnvironment.setQualifiers("fr")
        Locale.setDefault(Locale("fr"))
        val none = detect()
        assertEquals("US" to RegionSource.Locale, none.countryCode to none.source)
    }

    @Test
    fun locationPermissionMarksTheSourceOnlyWhenGrantedAndAsked() {
        telephony.setSimCountryIso("jp")
        assertEquals(RegionSource.Sim, detect(preferPermissionSource = true).source)

        // Even when the permission is granted, DeviceLocation is expected only when
        // preferPermissionSource is true.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(RegionSource.DeviceLocation, detect(preferPermissionSource = true).source)
        assertEquals(RegionSource.Sim, detect(preferPermissionSource = false).source)
    }

    @Test
    fun aManuallyChosenCountryIsNotReplacedByDetection() {
        telephony.setSimCountryIso("ru")
        // A padded lower-case manual code is stored as "IT". It outlives the "ru" SIM and is
        // flagged userOverride.
        RegionRepository(context).saveManualCountry(" it ")

        val region = detect()

        assertEquals("IT" to RegionSource.Manual, region.countryCode to region.source)
        assertEquals(true, region.userOverride)
    }
}
