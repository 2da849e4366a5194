/*
 * Callback handed a possibly null Provider.
 */
package handlers

import inject.Provider

fun interface DeferredHandler {
    fun handle(provider: Provider?)
}
