/*
 * Posts an error reply with its code and message to the handler's callback on the main thread.
 */
package compress

import android.os.Handler
import android.os.Looper

object ResultHandlers {
    fun replyError(handler: ResultHandler, code: String, message: String) {
        Handler(Looper.getMainLooper()).post { handler.callback.error(code, message) }
    }
}
