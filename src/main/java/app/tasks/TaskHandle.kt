/*
 * Bundles a start action, an optional status holder and a private key, which key() returns.
 */
package app.tasks

import common.ValueHolder

class TaskHandle(val startAction: Runnable, val future: ValueHolder?, private val id: Any?) {
    fun key() = id
}
