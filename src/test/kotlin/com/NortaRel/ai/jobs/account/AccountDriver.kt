package com.NortaRel.ai.jobs.account

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.NortaRel.ai.AppRule
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/**
 * Runs [block] with the test's method name before the activity starts (put it outside the compose
 * rule in a RuleChain).
 */
fun beforeStart(block: (method: String) -> Unit): TestRule = TestRule { base, description ->
    object : Statement() {
        override fun evaluate() {
            block(description.methodName)
            base.evaluate()
        }
    }
}

/**
 * The app from MainActivity. Coroutines of the composition run on a StandardTestDispatcher, so a
 * coroutine resumes on the main thread after withContext(Dispatchers.IO), as on a device (the
 * default UnconfinedTestDispatcher resumes it on the IO thread, where navigation refuses to run).
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

/**
 * A screen tall enough for every form and list of these screens: scrolling does not run under the
 * StandardTestDispatcher (the scroll's coroutine waits for the test clock).
 */
const val TALL_SCREEN = "w411dp-h1400dp"

/** A fresh address on the shared stub for each test. */
fun newEmail(tag: String) = "$tag-${UUID.randomUUID().toString().take(8)}@example.com"

/** A global account on the stub, made as the website would (not through the app). */
fun registerOnStub(email: String, password: String, displayName: String) {
    val (code, body) = StubServer.post("/api/auth/register",
        """{"email":"$email","password":"$password","displayName":"$displayName"}""")
    check(code == 200) { "register: $code $body" }
}

fun stubGet(path: String, token: String? = null): Pair<Int, String> {
    val conn = URL(StubServer.url + path).openConnection() as HttpURLConnection
    if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
    val code = conn.responseCode
    val body = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
    return code to body
}

fun AppRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForDescription(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
