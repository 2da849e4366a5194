/*
 * CompletableFuture of any value, which setResult completes normally and setException completes
 * exceptionally.
 */
package completion

import java.util.concurrent.CompletableFuture

class TaskCompletion : CompletableFuture<Any?>() {
    fun setResult(result: Any?) = complete(result)

    fun setException(e: Exception) = completeExceptionally(e)
}
