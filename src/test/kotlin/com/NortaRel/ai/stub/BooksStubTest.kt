package com.NortaRel.ai.stub

import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.getMyBooks
import com.NortaRel.ai.data.repository.registerBook
import com.NortaRel.ai.data.repository.uploadBookFileByPath
import com.NortaRel.ai.data.repository.uploadBookFileBytes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BooksStubTest {

    @Test
    fun registerUploadAndListBooks() = runBlocking {
        val (_, token) = newStubAccount()
        val text = "Chapter one.\n\nIt was a bright cold day.".toByteArray()

        val first = AiServerRepository.registerBook(
            token, "First Book", "Author A", "en", "hash-1", text.size.toLong(), 2,
            listOf(Triple("Chapter one", 0, 1)),
        )
        assertNotNull("registerBook returned null", first)
        assertTrue(first!!.isNew)
        assertTrue(uploadBookFileBytes(text, "first.txt", first.bookId, token))

        val second = AiServerRepository.registerBook(token, "Second Book", "Author B", "en", "hash-2", 3L, 1, emptyList())!!
        val file = File.createTempFile("second", ".txt").apply { writeText("abc"); deleteOnExit() }
        assertTrue(uploadBookFileByPath(file.path, second.bookId, token))

        val mine = AiServerRepository.getMyBooks(1, token)
        assertNotNull("getMyBooks returned null", mine)
        val byId = mine!!.associateBy { it.getString("id") }
        assertEquals(setOf(first.bookId, second.bookId), byId.keys)
        assertEquals("First Book", byId.getValue(first.bookId).getString("title"))
        assertEquals("Author B", byId.getValue(second.bookId).getString("author"))
        assertTrue(byId.values.all { it.getBoolean("hasFile") })
    }
}
