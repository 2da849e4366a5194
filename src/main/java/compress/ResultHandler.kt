/*
 * Carries a method call together with the callback that answers it. reply posts a kind-12
 * DispatchRunnable carrying the value to the main looper, so the callback runs on the main thread
 * rather than on the caller's thread.
 */
package compress

import android.os.Handler
import android.os.Looper
import app.tasks.DispatchRunnable
import channels.ReplyCallback
import io.flutter.plugin.common.MethodCall

class ResultHandler(val call: MethodCall, val callback: ReplyCallback) {
    fun reply(value: Any?) {
        Handler(Looper.getMainLooper()).post(DispatchRunnable(callback, 12, value))
    }
}
