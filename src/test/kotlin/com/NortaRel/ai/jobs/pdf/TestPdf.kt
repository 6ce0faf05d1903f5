package com.NortaRel.ai.jobs.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import java.io.File

/**
 * A three-page PDF made with pdfbox-android (test-only): pages 1 and 2 have a text layer,
 * page 3 is only an image of text (no text layer). The outline has one entry per page and the
 * document information holds a title, an author and a subject.
 */
object TestPdf {
    const val TITLE = "Harbour Notes"
    const val AUTHOR = "Mira Stone"
    const val SUBJECT = "Ships and tides"
    val PAGE_TEXTS = listOf("Ships came into the harbour at dawn.", "The tide turned before noon.")
    /** Drawn on the image-only page (Russian: the reader's default reading language is ru). */
    const val IMAGE_TEXT = "ПРИВЕТ МИР"
    val OUTLINE = listOf("Dawn", "Noon", "Scan")

    fun make(context: Context, dir: File, name: String): File {
        PDFBoxResourceLoader.init(context)
        val file = File(dir, name)
        PDDocument().use { doc ->
            val pages = List(3) { PDPage(PDRectangle.A4).also { doc.addPage(it) } }
            PAGE_TEXTS.forEachIndexed { i, text ->
                PDPageContentStream(doc, pages[i]).use { cs ->
                    cs.beginText()
                    cs.setFont(PDType1Font.HELVETICA, 20f)
                    cs.newLineAtOffset(60f, 720f)
                    cs.showText(text)
                    cs.endText()
                }
            }
            val bitmap = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                drawText(IMAGE_TEXT, 60f, 250f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 130f })
            }
            val image = LosslessFactory.createFromImage(doc, bitmap)
            PDPageContentStream(doc, pages[2]).use { it.drawImage(image, 40f, 500f, 515f, 171.7f) }

            val outline = PDDocumentOutline()
            OUTLINE.forEachIndexed { i, title ->
                outline.addLast(PDOutlineItem().apply { this.title = title; setDestination(pages[i]) })
            }
            doc.documentCatalog.documentOutline = outline
            doc.documentInformation.apply { title = TITLE; author = AUTHOR; subject = SUBJECT }
            doc.save(file)
        }
        return file
    }
}
