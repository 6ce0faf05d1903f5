package com.NortaRel.ai.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import com.NortaRel.ai.data.model.BookChapter
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException

/**
 * An open PDF document (pdfbox-android). Page indices are zero-based. PDDocument is not
 * thread-safe, so every access goes through one lock: the pager, the prefetch of the next pages
 * and the narration may read the document at the same time.
 */
class PdfDocumentSource private constructor(private val document: PDDocument) : Closeable {

    private val lock = Any()
    private val renderer = PDFRenderer(document)

    val pageCount: Int
        get() = synchronized(lock) { document.numberOfPages }

    /** Title, author, subject and keywords of the document information; absent ones are "". */
    fun getDocInfo(): PdfDocInfo = synchronized(lock) {
        val info = document.documentInformation
        PdfDocInfo(
            title = info?.title.orEmpty().trim(),
            author = info?.author.orEmpty().trim(),
            subject = info?.subject.orEmpty().trim(),
            keywords = info?.keywords.orEmpty().trim(),
        )
    }

    /**
     * The outline (bookmarks) flattened in document order; paragraphIndex holds the zero-based
     * page the entry points at. Entries without a title or a resolvable page are left out.
     */
    fun extractOutline(): List<BookChapter> = synchronized(lock) {
        val outline = document.documentCatalog.documentOutline ?: return emptyList()
        val chapters = mutableListOf<BookChapter>()
        fun walk(node: PDOutlineNode) {
            for (item in node.children()) {
                val page = runCatching { item.findDestinationPage(document) }.getOrNull()
                val pageIndex = if (page != null) document.pages.indexOf(page) else -1
                val title = item.title.orEmpty().trim()
                if (pageIndex >= 0 && title.isNotEmpty()) chapters += BookChapter(title, pageIndex)
                walk(item)
            }
        }
        walk(outline)
        chapters
    }

    /** The text layer of one page; "" for a page that has none (a scanned image). */
    fun extractPageText(index: Int): String = synchronized(lock) {
        val stripper = PDFTextStripper().apply {
            startPage = index + 1
            endPage = index + 1
        }
        stripper.getText(document).orEmpty()
    }

    /** Renders one page scaled to [widthPx] pixels wide (rotation taken into account). */
    fun renderPage(index: Int, widthPx: Int): Bitmap = synchronized(lock) {
        val page = document.getPage(index)
        val box = page.cropBox
        val pageWidthPt = if (page.rotation % 180 != 0) box.height else box.width
        val scale = if (pageWidthPt > 0f) widthPx / pageWidthPt else 1f
        renderer.renderImage(index, scale)
    }

    /** Renders one page [widthPx] wide as a JPEG of [quality] (0-100), Base64 without line breaks. */
    fun renderPageAsJpegBase64(index: Int, widthPx: Int, quality: Int): String {
        val bitmap = renderPage(index, widthPx)
        try {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } finally {
            bitmap.recycle()
        }
    }

    override fun close() {
        synchronized(lock) { document.close() }
    }

    companion object {
        /** Opens a file path, or a content URI string when no such file exists. */
        fun open(context: Context, path: String): PdfDocumentSource {
            PDFBoxResourceLoader.init(context)
            val file = File(path)
            val document = if (file.exists()) {
                PDDocument.load(file)
            } else {
                context.contentResolver.openInputStream(Uri.parse(path))?.use { PDDocument.load(it) }
                    ?: throw FileNotFoundException(path)
            }
            return PdfDocumentSource(document)
        }
    }
}
