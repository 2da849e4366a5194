/*
 * Two-state task status, where only PENDING answers true to isPending().
 */
package app.tasks

enum class TaskStatus {
    PENDING, DONE;

    fun isPending() = this == PENDING
}
