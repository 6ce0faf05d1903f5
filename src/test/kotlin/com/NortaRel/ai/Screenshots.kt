/*
 * Checks and saves bitmaps of an activity's window for tests. draw renders the decor view in
 * software, and pixelCopy reads the rendered window. save rejects near-blank images before writing
 * a PNG into the screenshot folder.
 */
package com.NortaRel.ai

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.robolectric.Shadows.shadowOf

object Screenshots {
  /**
   * The folder comes from the screenshot.dir system property, else target/screenshots under the
   * working directory.
   */
  private val dir = File(System.getProperty("screenshot.dir", "target/screenshots"))

  fun save(bitmap: Bitmap, name: String): File {
    // not blank: some dark (text) pixels are there
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // In ARGB_8888 ints the low byte is blue and the next is green. More than 100 pixels must have
    // both below 0x40, else the image counts as blank.
    check(pixels.count { (it and 0xff) < 0x40 && (it shr 8 and 0xff) < 0x40 } > 100) { "$name looks blank" }
    dir.mkdirs()
    val file = File(dir, name)
    file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
    println("screenshot ${bitmap.width}x${bitmap.height} -> $file")
    return file
  }

  /** software rendering: View.draw into a Bitmap-backed Canvas */
  fun draw(activity: Activity): Bitmap {
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    return bitmap
  }

  /** what Compose's captureToImage does underneath: PixelCopy of the window (Robolectric renders it with HWUI) */
  fun pixelCopy(activity: Activity): Bitmap {
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    // -1 marks that no answer has come yet. The callback is posted to the main looper, so idle()
    // must run it before the check; otherwise result stays -1 and the check fails.
    var result = -1
    PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
    return bitmap
  }
}
