/*
 * Tests RegistrationOptionsRepository three ways: parseRegistrationOptions on fixed JSON, load
 * against a local com.sun.net.httpserver server, and fallback with nothing reachable. The parse
 * test shows how unknown or missing values become defaults. The load tests show that load returns
 * a Result, and that an HTTP error status gives a failure even when the body would parse.
 */
package com.NortaRel.ai.data

import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.RegistrationActionType
import com.NortaRel.ai.data.model.RegistrationFlow
import com.NortaRel.ai.data.model.RegistrationOptions
import com.NortaRel.ai.data.model.RegistrationProvider
import com.NortaRel.ai.data.model.RegistrationProviderId
import com.NortaRel.ai.data.repository.RegistrationOptionsRepository
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationOptionsRepositoryTest {

    @Test
    fun parsesProvidersWithTheirDefaults() {
        // Enum values arrive in several spellings ("russia", "RUSSIA", "Yandex", snake_case ids
        // and actions), and each is expected to map to its enum constant.
        val json = """{"regionMode":"russia","registrationFlow":"RUSSIA","providers":[
            {"id":"email_password","title":"Email","enabled":true,"actionType":"native_email_password"},
            {"id":"Yandex","title":"Яндекс ID","subtitle":"OAuth","enabled":false,"actionType":"oauth_browser",
             "disabledReason":"soon"},
            {"id":"external_browser","title":"Site","enabled":true,"regionMode":"International",
             "actionType":"external_url","url":"https://reg.example/"},
            {"id":"telegram","title":"T","enabled":"yes","visible":false,"actionType":"magic","url":"  "}
        ]}"""

        val options = RegistrationOptionsRepository.parseRegistrationOptions(json)

        // Builds the expected provider, with the defaults the parser should apply when a field is
        // missing: empty subtitle, visible true, the top-level region mode (Russia here), and null
        // url and reason.
        fun p(id: RegistrationProviderId, title: String, enabled: Boolean, action: RegistrationActionType,
              subtitle: String = "", visible: Boolean = true, mode: RegionMode = RegionMode.Russia,
              url: String? = null, reason: String? = null) =
            RegistrationProvider(id, title, subtitle, enabled, visible, mode, action, url, reason)
        // Providers without their own regionMode take the top-level one. The external_browser
        // entry keeps its own International.
        assertEquals(
            RegistrationOptions(
                RegionMode.Russia, RegistrationFlow.Russia, listOf(
                    p(RegistrationProviderId.EmailPassword, "Email", true, RegistrationActionType.NativeEmailPassword),
                    p(RegistrationProviderId.Yandex, "Яндекс ID", false, RegistrationActionType.OauthBrowser,
                        subtitle = "OAuth", reason = "soon"),
                    p(RegistrationProviderId.ExternalBrowser, "Site", true, RegistrationActionType.ExternalUrl,
                        mode = RegionMode.International, url = "https://reg.example/"),
                    // Unknown id and action, a non-boolean "enabled" and a blank url.
                    p(RegistrationProviderId.ExternalBrowser, "T", false, RegistrationActionType.DisabledPlaceholder,
                        visible = false)
                )
            ),
            options
        )
        // An empty object gives International mode and flow with no providers.
        assertEquals(
            RegistrationOptions(RegionMode.International, RegistrationFlow.International, emptyList()),
            RegistrationOptionsRepository.parseRegistrationOptions("{}")
        )
    }

    @Test
    fun loadAsksForTheRegionAndMarksTheOptionsAsFromTheNetwork() {
        // Set on the server's handler thread and read after load returns.
        var query: String? = null
        // Port 0 lets the system pick a free port, read back through server.address.port. The
        // second 0 is the default backlog.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only this path is answered; a request to any other path would get the server's 404.
        server.createContext("/api/public/registration-options") { ex ->
            query = ex.requestURI.query
            val body = """{"regionMode":"Russia","registrationFlow":"Russia","providers":[]}""".toByteArray()
            // The declared length equals the body size, so the client reads the whole body.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val repo = RegistrationOptionsRepository(setskoPayApiBaseUrl = "http://127.0.0.1:${server.address.port}")
            // getOrThrow rethrows a failed Result, so the test reports the cause.
            val options = runBlocking { repo.load(RegionMode.Russia) }.getOrThrow()

            // The query is compared as one exact string, so both the parameter order and the
            // mode's spelling matter.
            assertEquals("regionMode=Russia&platform=android", query)
            assertEquals(RegionMode.Russia, options.regionMode)
            // Marks the options as loaded; fallback sets this false.
            assertTrue(options.loadedFromNetwork)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failedLoadsComeBackAsFailuresAndTheFallbackIsTheRegionsOwnSet() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The "/" context matches every path, so any request the repository makes gets this
        // answer.
        server.createContext("/") { ex ->
            // A body that would parse: only the status code makes this a failure.
            val body = "{}".toByteArray()
            ex.sendResponseHeaders(500, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val erroring = RegistrationOptionsRepository(setskoPayApiBaseUrl = "http://127.0.0.1:${server.address.port}")
            // A 500 gives a failed Result, not a thrown exception.
            assertTrue(runBlocking { erroring.load(RegionMode.Russia) }.isFailure)
        } finally {
            server.stop(0)
        }
        // Nothing listens on port 9.
        val unreachable = RegistrationOptionsRepository(setskoPayApiBaseUrl = "http://127.0.0.1:9")
        assertTrue(runBlocking { unreachable.load(RegionMode.International) }.isFailure)

        // Checks every RegionMode value, so a new mode also needs a matching fallback set.
        for (mode in RegionMode.values()) {
            val fallback = unreachable.fallback(mode)
            assertEquals(mode, fallback.regionMode)
            assertEquals(false, fallback.loadedFromNetwork)
            // Every built-in entry is shown, but only email/password and the website link work.
            assertTrue(fallback.providers.all { it.visible && it.regionMode == mode })
            assertEquals(
                listOf(RegistrationProviderId.EmailPassword, RegistrationProviderId.ExternalBrowser),
                fallback.providers.filter { it.enabled }.map { it.id }
            )
        }
        // The fallback's flow follows the mode it was built for.
        assertEquals(RegistrationFlow.Russia, unreachable.fallback(RegionMode.Russia).registrationFlow)
        assertEquals(RegistrationFlow.International, unreachable.fallback(RegionMode.International).registrationFlow)
    }
}
