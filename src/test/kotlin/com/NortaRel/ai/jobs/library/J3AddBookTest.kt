package com.NortaRel.ai.jobs.library

import android.Manifest
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.NortaRel.ai.MainActivity
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.TestBooks
import com.NortaRel.ai.closeRegionDialog
import com.NortaRel.ai.pickBook
import com.NortaRel.ai.pickUri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J3: a book joins the library from the document picker and from the in-app explorer, with the
 * title and author read from its file; a file that is no book is read as an FB2 without metadata.
 */
@RunWith(RobolectricTestRunner::class)
class J3AddBookTest {
    init { StubServer.url }

    /** Storage access granted and a folder of books on the device storage, before the app starts. */
    @get:Rule(order = 0) val storage = object : ExternalResource() {
        override fun before() {
            val application = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(application)
                .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            // a storage volume for Environment.isExternalStorageManager (all-files access) to look at
            org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated")
            val books = File(Environment.getExternalStorageDirectory(), "Books").apply { mkdirs() }
            TestBooks.fb2(books, "river.fb2", "River Song", "Ivan", "Petrov", listOf("Bank" to listOf("Water ran.")))
            File(books, "photo.png").writeBytes(TestBooks.png)
        }
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun addFromPickerAndExplorer() {
        app.closeRegionDialog()

        // document picker
        val sea = TestBooks.epub(bookDir(), "sea.epub", "Sea Stories", "Anna Smith", listOf("Harbour" to listOf("Ships.")))
        app.pickBook(sea, "Add", shows = "Sea Stories")
        app.onNodeWithText("Anna Smith").assertIsDisplayed()
        assertTrue(File(context.filesDir, "books/sea.epub").isFile)

        // explorer: with access no access button; folders open, book files only
        app.click("EXPLORER")
        app.waitFor("Books")
        assertTrue(app.onAllNodesWithText("Разрешить доступ к файлам").fetchSemanticsNodes().isEmpty())
        app.click("Books")
        app.waitFor("river.fb2")
        assertTrue(app.onAllNodesWithText("photo.png").fetchSemanticsNodes().isEmpty())
        app.click("river.fb2")
        app.waitFor("River Song")
        app.onNodeWithText("Ivan Petrov").assertIsDisplayed()
        app.onNodeWithText("Sea Stories").assertIsDisplayed()

        // a picture picked as a book: read as FB2, titled after its file name, author unknown
        val photo = File(bookDir(), "holiday.png").apply { writeBytes(TestBooks.png) }
        app.pickBook(photo, "Add", shows = "holiday")
        app.onNodeWithText("Неизвестный автор").assertIsDisplayed()
    }

    @Test
    fun aCopyThatBreaksOffKeepsNothingAndTheBookComesInWhenPickedAgain() {
        app.closeRegionDialog()
        val lake = TestBooks.epub(bookDir(), "lake.epub", "Lake Tales", "Olga Reed", listOf("Shore" to listOf("Reeds.")))
        val bytes = lake.readBytes()

        // the provider's stream breaks off midway: no part of the file is kept
        val uri = Uri.parse("content://com.example.documents/document/lake.epub")
        var broken = true
        val failed = AtomicBoolean(false)
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) {
            if (!broken) bytes.inputStream() else object : InputStream() {
                var at = 0
                override fun read(): Int = if (at < bytes.size / 2) bytes[at++].toInt() and 0xff
                    else { failed.set(true); throw IOException("connection lost") }
            }
        }
        app.pickUri(uri, "Add")
        app.waitUntil(10_000) { failed.get() && !File(context.filesDir, "books/lake.epub").exists() }

        broken = false
        app.pickUri(uri, "Add")
        app.waitFor("Lake Tales")
    }
}
