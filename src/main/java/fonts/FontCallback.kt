package fonts

import android.graphics.Typeface

fun interface FontCallback {
    /**
     * typeface is nullable; implementations must accept null.
     */
    fun onFontLoaded(typeface: Typeface?)
}
