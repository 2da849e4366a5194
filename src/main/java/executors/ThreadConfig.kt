/*
 * Pairs a thread priority with an optional StrictMode thread policy.
 */
package executors

import android.os.StrictMode

class ThreadConfig(val threadPriority: Int, val threadPolicy: StrictMode.ThreadPolicy?)
