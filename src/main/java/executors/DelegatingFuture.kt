/*
 * CompletableFuture that set completes with a value and setException completes exceptionally.
 */
package executors

import java.util.concurrent.CompletableFuture

class DelegatingFuture : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)

    fun setException(e: Exception) = completeExceptionally(e)
}
