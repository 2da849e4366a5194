// Stand-in for Flutter's messaging background service; `w` stands in for the engine that runs a message.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        var intent: Intent? = null

        fun E(intent: Intent?, latch: CountDownLatch?) {
            this.intent = intent
            latch?.countDown()
        }
    }

    companion object {
        val w = BackgroundExecutor()
    }
}
