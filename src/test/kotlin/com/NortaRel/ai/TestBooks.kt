/*
 * Writes small books into a given folder for import tests. epub zips an OPF package, a container
 * and one XHTML file per chapter. fb2 writes one FictionBook XML with a section per chapter, and
 * txt1251 writes plain text with CRLF line ends in windows-1251. Titles, names and paragraphs are
 * inserted unescaped, so they must hold no XML markup characters.
 */
package com.NortaRel.ai

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Books that the tests make: an EPUB, an FB2 and a TXT in windows-1251. */
object TestBooks {
    /** A 1x1 PNG, for the books' images. */
    val png: ByteArray = android.util.Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC",
        android.util.Base64.DEFAULT
    )

    /** chapters: title to paragraphs; the first chapter also shows [image] when given. */
    fun epub(dir: File, name: String, title: String, author: String,
             chapters: List<Pair<String, List<String>>>, image: ByteArray? = null): File {
        // Chapter i gets manifest id c{i} and file text/ch{i}.xhtml. The spine lists the same ids
        // in order, so two chapters give c0 and c1, read as ch0 then ch1.
        val items = chapters.indices.joinToString("\n") {
            "<item id=\"c$it\" href=\"text/ch$it.xhtml\" media-type=\"application/xhtml+xml\"/>"
        }
        val opf = """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id">
<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:creator>$author</dc:creator></metadata>
<manifest>
$items
<item id="img" href="images/pic.png" media-type="image/png"/>
</manifest>
<spine>${chapters.indices.joinToString("") { "<itemref idref=\"c$it\"/>" }}</spine>
</package>"""
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { z ->
            fun put(entry: String, bytes: ByteArray) { z.putNextEntry(ZipEntry(entry)); z.write(bytes); z.closeEntry() }
            // The mimetype entry is written first, where EPUB readers look for it.
            put("mimetype", "application/epub+zip".toByteArray())
            // container.xml points readers at OEBPS/content.opf, the path the package is stored at
            // just below.
            put("META-INF/container.xml", """<?xml version="1.0"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
</container>""".toByteArray())
            put("OEBPS/content.opf", opf.toByteArray())
            chapters.forEachIndexed { i, (h1, ps) ->
                val img = if (i == 0 && image != null) "<img src=\"../images/pic.png\"/>" else ""
                put("OEBPS/text/ch$i.xhtml", ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>$h1</h1>$img" +
                    ps.joinToString("") { "<p>$it</p>" } + "</body></html>").toByteArray())
            }
            if (image != null) put("OEBPS/images/pic.png", image)
        }
        // The whole zip is built in memory, then written in one go, replacing any file of that
        // name.
        return File(dir, name).apply { writeBytes(zip.toByteArray()) }
    }

    fun fb2(dir: File, name: String, title: String, first: String, last: String,
            sections: List<Pair<String, List<String>>>): File {
        // Each section's title is wrapped in a p inside title, then its paragraphs follow.
        // Sections are joined by newlines inside body.
        val body = sections.joinToString("\n") { (t, ps) ->
            "<section><title><p>$t</p></title>" + ps.joinToString("") { "<p>$it</p>" } + "</section>"
        }
        val xml = """<?xml version="1.0" encoding="utf-8"?>
<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">
<description><title-info><genre>prose</genre>
<author><first-name>$first</first-name><last-name>$last</last-name></author>
<book-title>$title</book-title></title-info></description>
<body>
$body
</body>
</FictionBook>"""
        return File(dir, name).apply { writeText(xml) }
    }

    /**
     * Each \n becomes \r\n before encoding. Characters with no windows-1251 byte are replaced by
     * the encoder's default replacement.
     */
    fun txt1251(dir: File, name: String, text: String): File =
        File(dir, name).apply { writeBytes(text.replace("\n", "\r\n").toByteArray(Charset.forName("windows-1251"))) }
}
