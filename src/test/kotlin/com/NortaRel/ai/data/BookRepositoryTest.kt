/*
 * Checks BookRepository on books built in code and written into a temporary folder. loadBook turns
 * TXT, FB2 and EPUB into paragraphs, chapter entries and plain content. getBookInfo reads the
 * library's format, title, author, cover and series from a Uri. A chapter heading appears in the
 * paragraph list as a marker made by title(), and each BookChapter holds the index of its marker
 * in that list. An FB2 image becomes its own marker paragraph.
 */
package com.NortaRel.ai.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.BookFormat
import com.NortaRel.ai.data.repository.BookRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/**
 * Books the library adds (getBookInfo on a file Uri, as LibraryViewModel.addBook does) and the
 * reader opens (loadBook on the stored path, as ReaderViewModel does).
 */
@RunWith(RobolectricTestRunner::class)
class BookRepositoryTest {

    /**
     * Each test gets a fresh folder that JUnit deletes afterwards, so book files never carry over
     * between tests.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The Robolectric application context. Both repository calls take it, and the content-Uri case
     * goes through its contentResolver.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun title(t: String) = "\u0001TITLE:$t\u0001"

    @Test
    fun txtInWindows1251IsDecodedAndItsCapitalLinesBecomeChapters() {
        // CRLF line ends and a blank line inside chapter one. The expected list has no empty
        // entry, so blank lines do not become paragraphs, and the two all-capital lines become
        // headings.
        val text = "ГЛАВА ПЕРВАЯ\r\nЖили-были дед да баба.\r\n\r\nБыла у них курочка Ряба.\r\n" +
            "ГЛАВА ВТОРАЯ\r\nСнесла курочка яичко."
        // Written as windows-1251 bytes, not UTF-8, so the Cyrillic only matches if loadBook reads
        // the file in that single-byte encoding.
        val file = File(tmp.root, "ryaba.txt").apply { writeBytes(text.toByteArray(Charset.forName("windows-1251"))) }

        val result = BookRepository.loadBook(context, file.absolutePath)

        // With no metadata, the title is the file name without its ".txt" extension.
        assertEquals("ryaba", result.title)
        assertEquals(
            listOf(
                title("ГЛАВА ПЕРВАЯ"), "Жили-были дед да баба.", "Была у них курочка Ряба.",
                title("ГЛАВА ВТОРАЯ"), "Снесла курочка яичко."
            ),
            result.paragraphs
        )
        // Each chapter index is its marker's position: the first heading is at 0, two body
        // paragraphs follow, so the second heading is at 3.
        assertEquals(listOf(BookChapter("ГЛАВА ПЕРВАЯ", 0), BookChapter("ГЛАВА ВТОРАЯ", 3)), result.chapters)
        // The text without the title markers.
        assertEquals("Жили-были дед да баба.\n\nБыла у них курочка Ряба.\n\nСнесла курочка яичко.", result.content)
    }

    @Test
    fun txtAddedToTheLibraryIsTitledByItsFileName() {
        // LibraryViewModel copies a book under its display name, then reads it through Uri.fromFile.
        val file = File(tmp.root, "Курочка Ряба.txt").apply { writeText("Жили-были дед да баба.") }

        // A file: Uri, as the library uses after copying. The !! fails the test if getBookInfo
        // returns null.
        val book = BookRepository.getBookInfo(context, Uri.fromFile(file))!!

        assertEquals(BookFormat.TXT, book.format)
        assertEquals("Курочка Ряба", book.title)

        // Opened through a picker's content Uri, it is titled by the provider's display name.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A42")
        // Robolectric's resolver shadow serves the file's bytes for the content Uri. setCursor
        // answers the resolver query with one row holding only DISPLAY_NAME.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(context.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>("Курочка Ряба.txt")))
        })
        // The expected title comes from the display name minus ".txt", not from the Uri's last
        // segment.
        assertEquals("Курочка Ряба", BookRepository.loadBook(context, uri.toString()).title)
    }

    @Test
    fun fb2InWindows1251GivesMetadataSectionsImagesAndSkipsNotes() {
        // The XML declares windows-1251, and the file is written in that encoding. The book also
        // has a body named "notes" and two binaries, referenced by "#id" links.
        val fb2 = """<?xml version="1.0" encoding="windows-1251"?>
<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">
<description><title-info>
<genre>sf</genre>
<author><first-name>Иван</first-name><last-name>Петров</last-name></author>
<book-title>Звёздный путь</book-title>
<coverpage><image l:href="#cover.png"/></coverpage>
<sequence name="Космос" number="2"/>
</title-info></description>
<body>
<title><p>Звёздный путь</p></title>
<section><title><p>Глава 1</p></title><p>Первый абзац.</p><p>Второй <emphasis>абзац</emphasis>.</p></section>
<section><title><p>Глава 2</p></title><p>Третий абзац.</p><image l:href="#pic.jpg"/></section>
</body>
<body name="notes"><section id="n1"><title><p>1</p></title><p>Сноска.</p></section></body>
<binary id="cover.png" content-type="image/png">Q09WRVI=</binary>
<binary id="pic.jpg" content-type="image/jpeg">UElD</binary>
</FictionBook>"""
        val file = File(tmp.root, "star.fb2").apply { writeBytes(fb2.toByteArray(Charset.forName("windows-1251"))) }

        val result = BookRepository.loadBook(context, file.absolutePath)

        assertEquals("Звёздный путь", result.title)
        assertEquals("Иван Петров", result.author)
        assertEquals(
            listOf(
                title("Звёздный путь"),
                title("Глава 1"), "Первый абзац.", "Второй абзац.",
                title("Глава 2"), "Третий абзац.", "\u0000IMG:UElD\u0000"
            ),
            result.paragraphs
        )
        // Only section titles are chapters; the body title's marker at index 0 is not. That puts
        // "Глава 1" at 1 and "Глава 2" at 4.
        assertEquals(listOf(BookChapter("Глава 1", 1), BookChapter("Глава 2", 4)), result.chapters)

        val book = BookRepository.getBookInfo(context, Uri.fromFile(file))!!
        assertEquals(BookFormat.FB2, book.format)
        // The cover is the base64 text of the binary that coverpage links to. Series and number
        // come from the sequence attributes as strings, and the genre is the raw genre text.
        assertEquals(listOf("Звёздный путь", "Иван Петров", "Q09WRVI=", "Космос", "2", "sf"),
            listOf(book.title, book.author, book.coverBase64, book.series, book.seriesNumber, book.genre))
    }

    @Test
    fun epubFollowsTheSpineAndTakesChapterTitlesFromH1() {
        // Arbitrary bytes; they are compared only after Base64 encoding.
        val cover = byteArrayOf(1, 2, 3, 4, 5)
        // The manifest lists c2 before c1, with attributes in a different order, while the spine
        // puts c1 first. Chapter order must therefore come from the spine.
        val opf = """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id">
<metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
<dc:title>Sea Stories</dc:title><dc:creator>Anna Smith</dc:creator><dc:creator>Bob Jones</dc:creator>
<meta name="cover" content="cover-img"/>
</metadata>
<manifest>
<item id="c2" href="text/ch2.xhtml" media-type="application/xhtml+xml"/>
<item href="text/ch1.xhtml" id="c1" media-type="application/xhtml+xml"/>
<item id="cover-img" href="images/cover.jpg" media-type="image/jpeg"/>
</manifest>
<spine><itemref idref="c1"/><itemref idref="c2"/></spine>
</package>"""
        // Builds one XHTML page with a single h1 followed by one p per string.
        fun xhtml(h1: String, vararg ps: String) =
            "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>$h1</h1>" +
                ps.joinToString("") { "<p>$it</p>" } + "</body></html>"
        val zip = ByteArrayOutputStream()
        // Builds the EPUB zip in memory, with mimetype first. container.xml names the OPF path,
        // and the OPF's hrefs resolve against OEBPS/.
        ZipOutputStream(zip).use { z ->
            fun put(name: String, bytes: ByteArray) { z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() }
            put("mimetype", "application/epub+zip".toByteArray())
            put("META-INF/container.xml", """<?xml version="1.0"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
</container>""".toByteArray())
            put("OEBPS/content.opf", opf.toByteArray())
            put("OEBPS/text/ch2.xhtml", xhtml("Open Water", "Wind rose.").toByteArray())
            // A <p> repeating the heading and a one-letter <p> are not paragraphs.
            put("OEBPS/text/ch1.xhtml", xhtml("The Harbour", "The Harbour", "Ships came in.", "x", "Gulls cried.").toByteArray())
            put("OEBPS/images/cover.jpg", cover)
        }
        val file = File(tmp.root, "sea.epub").apply { writeBytes(zip.toByteArray()) }

        val result = BookRepository.loadBook(context, file.absolutePath)

        assertEquals("Sea Stories", result.title)
        // Two dc:creator elements are joined with ", ".
        assertEquals("Anna Smith, Bob Jones", result.author)
        // Spine order: ch1's heading and paragraphs come before ch2's, even though ch2 was written
        // to the zip first.
        assertEquals(
            listOf(title("The Harbour"), "Ships came in.", "Gulls cried.", title("Open Water"), "Wind rose."),
            result.paragraphs
        )
        assertEquals(listOf(BookChapter("The Harbour", 0), BookChapter("Open Water", 3)), result.chapters)
        // content leaves out the heading markers and joins the body paragraphs with blank lines.
        assertEquals("Ships came in.\n\nGulls cried.\n\nWind rose.", result.content)

        val book = BookRepository.getBookInfo(context, Uri.fromFile(file))!!
        assertEquals(BookFormat.EPUB, book.format)
        // The cover meta names the manifest id cover-img. Its image bytes are expected as NO_WRAP
        // Base64.
        assertEquals(listOf("Sea Stories", "Anna Smith, Bob Jones", Base64.encodeToString(cover, Base64.NO_WRAP)),
            listOf(book.title, book.author, book.coverBase64))
    }
}
