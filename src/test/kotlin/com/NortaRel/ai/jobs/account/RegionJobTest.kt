package com.NortaRel.ai.jobs.account

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.RegionSource
import com.NortaRel.ai.data.repository.RegionRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * J21: while no region is saved the location dialog shows; granting or denying closes it and the
 * detected region (SIM before the en-US locale) is posted to the stub, whose answer is saved.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class RegionJobTest {
    init { StubServer.url }

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val regions = RegionRepository(context)

    val app = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(beforeStart {
        shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso("fr")
    }).around(app)

    private fun posted(): JSONObject = JSONObject(stubGet("/__test__/region").second)

    private fun dialogShown() = app.onAllNodesWithText("Определить регион?").fetchSemanticsNodes().isNotEmpty()

    /** The region the app posted with [source], and saved with the stub's answer. */
    private fun waitForRegion(source: RegionSource) {
        // The stub keeps the last region any test posted: wait for this one's.
        app.waitUntil(15_000) { posted().let { it.optString("source") == source.wireName && it.optString("countryCode") == "FR" } }
        app.waitUntil(15_000) { regions.getSavedRegion()?.source == source }
        val saved = regions.getSavedRegion()!!
        assertEquals("FR", saved.countryCode)
        assertEquals(RegionMode.valueOf(posted().getString("regionMode")), saved.regionMode)
    }

    @Test
    fun grantingTheLocationClosesTheDialogAndSyncsTheRegion() {
        app.waitForText("Определить регион?")
        // The detection without location that starts with the dialog has posted its region first.
        waitForRegion(RegionSource.Sim)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        app.onNodeWithText("Разрешить").performClick()
        app.waitUntil(15_000) { !dialogShown() }
        waitForRegion(RegionSource.DeviceLocation)
    }

    @Test
    fun denyingClosesTheDialogWhichDoesNotComeBackOnceARegionIsSaved() {
        app.waitForText("Определить регион?")
        app.onNodeWithText("Разрешить").performClick()
        val request = shadowOf(app.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in request.requestedPermissions)
        app.runOnUiThread {
            app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        app.waitUntil(15_000) { !dialogShown() }
        waitForRegion(RegionSource.Sim)

        app.activityRule.scenario.recreate()
        app.waitForText("Accueil") // Home, in the language of the French SIM
        assertTrue(!dialogShown())
    }
}
