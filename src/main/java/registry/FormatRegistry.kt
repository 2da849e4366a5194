/*
 * Maps each Bitmap.CompressFormat ordinal to a FormatHandler for that format, built when the
 * object is first used.
 */
package registry

import android.graphics.Bitmap
import formats.FormatHandler

object FormatRegistry {
    val handlers = Bitmap.CompressFormat.values().associate { it.ordinal to FormatHandler(it) }
}
