/*
 * Holds a handler waiting for a Provider, plus a delegate that starts as a shared provider
 * returning null.
 */
package components

import handlers.DeferredHandler
import inject.Provider

class DeferredProvider(var pendingHandler: DeferredHandler?) {
    var delegate: Provider? = EMPTY

    companion object {
        val EMPTY = Provider { null }
    }
}
