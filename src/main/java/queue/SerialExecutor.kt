/*
 * Runs actions on an underlying executor one at a time, in the order they were submitted. execute
 * wraps each action in a kind-15 DispatchRunnable and queues it. scheduleNext makes the queue head
 * active and hands it to the executor. The tests expect each wrapper to call scheduleNext after
 * its action finishes, even when the action throws.
 */
package queue

import app.tasks.DispatchRunnable
import java.util.concurrent.Executor

class SerialExecutor(private val executor: Executor) : Executor {
    private val queued = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(action: Runnable) {
        queued.addLast(DispatchRunnable(this, 15, action))
        // Starts the chain only when nothing is active; otherwise the running wrapper pulls this
        // entry once it ends.
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        // An empty queue sets active to null, so the next execute restarts the chain.
        active = queued.removeFirstOrNull()
        active?.let { executor.execute(it) }
    }
}
