package com.NortaRel.ai.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import com.NortaRel.ai.StubServer
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.ocrImage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrStubTest {

    /** Black text on white, large, as a base64 PNG. */
    private fun pngWithText(text: String): String {
        val bitmap = Bitmap.createBitmap(1400, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 120f }
        canvas.drawText(text, 50f, 190f, paint)
        val out = ByteArrayOutputStream()
        assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun recognisesDrawnText() {
        val (email, token) = newStubAccount()
        StubServer.giveCredits(email, 10)
        val text = runBlocking { AiServerRepository.ocrImage(token, pngWithText("HELLO WORLD"), "image/png", "en") }
        assertNotNull("ocrImage returned null", text)
        assertTrue("recognised: '$text'", text!!.contains("HELLO") && text.contains("WORLD"))
    }
}
