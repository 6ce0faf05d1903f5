package com.NortaRel.ai

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts stubs/server.py (the local stand-in for the app's servers) through its test-only helper
 * src/test/python/test_server.py once per test JVM and points the app at it through the
 * `nortarel.server` setting. [giveCredits], a route of that helper, is the one way to pay the
 * stand-in's wallet.
 */
object StubServer {
    val url: String
        get() = System.getProperty("nortarel.server") ?: synchronized(StubServer::class.java) {
            System.getProperty("nortarel.server") ?: start()
        }

    private fun start(): String {
        val script = File("src/test/python/test_server.py").absoluteFile
        val process = ProcessBuilder("python3", script.path, "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val line = process.inputStream.bufferedReader().readLine()
            ?: error("stub server did not start")
        val port = line.substringAfter("STUB_PORT=").trim()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val base = "http://127.0.0.1:$port"
        System.setProperty("nortarel.server", base)
        return base
    }

    fun post(path: String, json: String, token: String? = null): Pair<Int, String> {
        val conn = URL(url + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write(json.toByteArray()) }
        val code = conn.responseCode
        val body = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
        return code to body
    }

    /** Pays the stand-in wallet of [email]; only the tests do this. */
    fun giveCredits(email: String, credits: Int) {
        val (code, body) = post("/__test__/credits", """{"email":"$email","credits":$credits}""")
        check(code == 200) { "credits: $code $body" }
    }
}
