/*
 * Runs the compress path end to end under Robolectric. A MethodCall with positional arguments goes
 * through a kind-11 DispatchRunnable, and the main looper is idled so the posted reply arrives.
 * The captured reply is then checked. The tests cover aspect-preserving scaling, PNG output, EXIF
 * rotation and error codes.
 */
package app.tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Looper
import channels.ReplyCallback
import compress.ResultHandler
import io.flutter.plugin.common.MethodCall
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class CompressTest {
    /**
     * Holds the last reply: success stores the result, while error stores only the code.
     */
    private var reply: Any? = null

    private val callback = object : ReplyCallback {
        override fun success(result: Any?) {
            reply = result
        }

        override fun error(code: String, message: String?) {
            reply = code
        }
    }

    private fun compress(bytes: ByteArray, minWidth: Int, minHeight: Int, format: Int, autoRotate: Boolean = false): Any? {
        val call = MethodCall("compress", listOf(bytes, minWidth, minHeight, 90, 0, autoRotate, format, true, 1))
        DispatchRunnable(ResultHandler(call, callback), 11, RuntimeEnvironment.getApplication()).run()
        // Replies are posted to the main looper, so it must be idled before reply is read.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun jpeg(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun size(bytes: Any?) = BitmapFactory.decodeByteArray(bytes as ByteArray, 0, bytes.size).let { it.width to it.height }

    @Test
    fun compressesJpegAndPngKeepingTheAspect() {
        // A 400x200 source with 100x100 minimums scales by max(0.25, 0.5) = 0.5, giving 200x100.
        assertEquals(200 to 100, size(compress(jpeg(400, 200), 100, 100, 0)))
        // Minimums larger than the source cap the scale at 1, so the size stays 400x200. A first
        // byte of 0x89 is the PNG signature.
        val png = compress(jpeg(400, 200), 800, 800, 1) as ByteArray
        assertEquals(400 to 200, size(png))
        assertEquals(0x89.toByte(), png[0])
    }

    @Test
    fun exifRotationSwapsTheMinimumsAndIsKept() {
        val file = File.createTempFile("rotated", ".jpg").apply { deleteOnExit() }
        file.writeBytes(jpeg(40, 20))
        // Sets the orientation tag to "6" so the compress path sees a rotated image.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        val result = compress(file.readBytes(), 10, 20, 0, autoRotate = true) as ByteArray
        // With autoRotate, the minimums 10x20 are swapped to 20x10. The scale is max(20/40, 10/20)
        // = 0.5, which gives 20x10, and rotating by 90 degrees gives 10x20.
        assertEquals(10 to 20, size(result))
        file.writeBytes(result)
        // The APP1 segment copied into the output still carries the original orientation tag.
        assertEquals("6", ExifInterface(file.path).getAttribute(ExifInterface.TAG_ORIENTATION))
    }

    @Test
    fun failuresReplyWithTheirCode() {
        // A format value of 42 has no handler and replies with unsupported_format.
        assertEquals("unsupported_format", compress(jpeg(4, 4), 1, 1, 42))
        // Robolectric otherwise decodes arbitrary bytes; turning that off makes decoding fail,
        // which is reported with the unknown code.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertEquals("unknown", compress("no image".toByteArray(), 1, 1, 0))
    }
}
