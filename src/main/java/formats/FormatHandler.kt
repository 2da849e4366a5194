/*
 * Decodes image bytes, optionally subsampled, then scales the image down toward the given minimum
 * size and rotates it. It re-encodes the result in this handler's fixed format and writes it to a
 * stream. For JPEG with keepExif set, app1Segment copies the source's APP1 segment, and compress
 * splices it in right after the first two bytes of the new image.
 */
package formats

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.OutputStream

class FormatHandler(private val format: Bitmap.CompressFormat) {
    fun compress(
        context: Context, bytes: ByteArray, output: OutputStream, minWidth: Int, minHeight: Int,
        quality: Int, rotate: Int, keepExif: Boolean, inSampleSize: Int
    ) {
        // An inSampleSize above 1 makes the decoder subsample, so the source dimensions are
        // already reduced before the scale below is computed.
        val options = BitmapFactory.Options().also { it.inSampleSize = inSampleSize }
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalArgumentException("bytes are no image")
        // The larger ratio keeps both sides at or above their minimums, and the cap of 1 means
        // images are never enlarged. For example, a 400x200 source with 100x100 minimums gives
        // max(0.25, 0.5) = 0.5, so the output is 200x100.
        val scale = maxOf(minWidth.toFloat() / source.width, minHeight.toFloat() / source.height).coerceAtMost(1f)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            // Rotation is applied after scaling, so the minimums refer to the unrotated axes.
            postRotate(rotate.toFloat())
        }
        val encoded = ByteArrayOutputStream()
        // Passing true filters the scaled pixels instead of sampling the nearest pixel.
        Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).compress(format, quality, encoded)
        val result = encoded.toByteArray()
        val app1 = if (keepExif && format == Bitmap.CompressFormat.JPEG) app1Segment(bytes) else null
        // The first two encoded bytes are the JPEG start-of-image marker, so the APP1 segment
        // lands directly after it. For other formats, or when no segment is found, an empty array
        // is written and the output is unchanged.
        output.write(result, 0, 2)
        output.write(app1 ?: ByteArray(0))
        output.write(result, 2, result.size - 2)
    }

    /**
     * Walks the JPEG marker segments from offset 2. Each segment is 0xFF, a marker byte and a
     * big-endian length that counts its own two bytes. The walk stops at start-of-scan (0xDA), at
     * a byte other than 0xFF, or when fewer than four bytes remain. It returns the first APP1
     * (0xE1) segment, cut at the array end, or null.
     */
    private fun app1Segment(jpeg: ByteArray): ByteArray? {
        var i = 2
        while (i + 4 <= jpeg.size && jpeg[i] == 0xFF.toByte() && jpeg[i + 1] != 0xDA.toByte()) {
            // For example, at i = 2 with length bytes 0x00 0x10, the segment spans 16 bytes after
            // its marker, so end = 2 + 2 + 16 = 20.
            val end = i + 2 + ((jpeg[i + 2].toInt() and 0xFF) shl 8 or (jpeg[i + 3].toInt() and 0xFF))
            if (jpeg[i + 1] == 0xE1.toByte()) return jpeg.copyOfRange(i, minOf(end, jpeg.size))
            i = end
        }
        return null
    }
}
