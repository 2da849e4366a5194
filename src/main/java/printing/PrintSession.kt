/*
 * Holds a callback and the current print job, which may be null.
 */
package printing

import android.print.PrintJob
import com.google.android.gms.internal.measurement.L1_2

class PrintSession(val callback: L1_2) {
    var printJob: PrintJob? = null
}
