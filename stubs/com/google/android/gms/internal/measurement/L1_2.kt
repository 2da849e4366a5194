// Stand-in for the obfuscated library callback that hears how a print ended.
package com.google.android.gms.internal.measurement

fun interface L1_2 {
    fun z(session: Any, completed: Boolean, error: String?)
}
