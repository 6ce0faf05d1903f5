/*
 * Seeds the stub server before the activity starts. A fresh account is registered through
 * AuthRepository, which must leave an access token on the device. A book is registered with that
 * token, its EPUB is uploaded, and the local copy is deleted. The test then expects the book in
 * the Library's TITLES tab, only once even after the screen is shown again, and stored in
 * library_prefs with a file on disk. Rule order 0 makes this seeding finish before rule order 1
 * launches MainActivity.
 */
package com.NortaRel.ai.jobs.library

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.TestBooks
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.AuthResult
import com.NortaRel.ai.data.repository.registerBook
import com.NortaRel.ai.data.repository.uploadBookFileBytes
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J5: a logged-in user's books on the server join the library, with their files, when the app starts. */
@RunWith(RobolectricTestRunner::class)
class J5SyncTest {
    init { StubServer.url }

    /** Before the start: an account (logged in on this device) with one book on the server. */
    @get:Rule(order = 0) val account = object : ExternalResource() {
        // runBlocking makes before() wait for every call inside it, so the account and the upload
        // exist before the app starts.
        override fun before(): Unit = runBlocking {
            val auth = AuthRepository(context)
            // A random UUID in the email gives each run a new account on the stub; the assertion
            // message carries the failed result.
            val result = auth.register("j5-${UUID.randomUUID()}@example.test", "secret-pass-1", "Reader")
            assertTrue("register: $result", result is AuthResult.Success)
            // The !! ends the setup at once if registering left no token.
            val token = auth.accessToken!!
            val file = TestBooks.epub(bookDir("upload"), "cloud.epub", "Cloud Atlas", "David Mitchell",
                listOf("Pacific" to listOf("Beach.")))
            // The registration must return a result, whose bookId the upload below is tied to.
            val reg = AiServerRepository.registerBook(token, "Cloud Atlas", "David Mitchell", "en", null,
                file.length(), 1, emptyList())!!
            assertTrue(uploadBookFileBytes(file.readBytes(), file.name, reg.bookId, token))
            // With the local copy deleted, the file the library ends up with can only come from
            // the server.
            file.delete()
        }
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun serverBooksJoinTheLibrary() {
        app.closeRegionDialog()
        // synced books were never opened here: not under RECENT, but in the library
        app.onNodeWithContentDescription("Library").performClick()
        app.click("TITLES")
        app.waitFor("Cloud Atlas")
        app.onNodeWithText("David Mitchell").assertIsDisplayed()

        // each showing of Home / Library syncs again: the book stays one
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitFor("RECENT")
        app.onNodeWithContentDescription("Library").performClick()
        app.click("TITLES")
        app.waitFor("Cloud Atlas")
        app.waitForIdle()
        // After the UI is idle, exactly one node may show the title, so the second sync must not
        // have added a duplicate.
        assertEquals(1, app.onAllNodesWithText("Cloud Atlas").fetchSemanticsNodes().size)

        // Saving to library_prefs may lag behind the screen, so the stored list is polled for up
        // to 30 seconds.
        app.waitUntil(30_000) { context.getSharedPreferences("library_prefs", 0).getString("books", "[]")!!.contains("Cloud Atlas") }
        val saved = JSONArray(context.getSharedPreferences("library_prefs", 0).getString("books", "[]")).getJSONObject(0)
        // The stored list must hold exactly one book as well, not only the screen.
        assertEquals(1, JSONArray(context.getSharedPreferences("library_prefs", 0).getString("books", "[]")).length())
        assertEquals("EPUB", saved.getString("format"))
        // More than 100 bytes at the stored path shows that the downloaded file was written there,
        // not just an empty file.
        assertTrue(File(saved.getString("path")).readBytes().size > 100)
    }
}
