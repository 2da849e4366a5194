/*
 * Checks how DispatchRunnable attaches handles to tasks and moves tasks through a TaskRegistry. It
 * also checks that SerialExecutor runs queued actions strictly one after another, even when one of
 * them fails. The task helper builds tasks whose handle holds a fixed status and key.
 */
package app.tasks

import common.ValueHolder
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import queue.SerialExecutor

@RunWith(RobolectricTestRunner::class)
class SchedulingTest {
    /**
     * The holder carries the TaskStatus that TaskRegistry.refresh reads.
     */
    private fun task(status: TaskStatus, key: String) =
        ScheduledTask {}.apply { handle = TaskHandle({}, ValueHolder(status), key) }

    @Test
    fun handleIsSetBetweenStartAndOnHandleSet() {
        val steps = ArrayList<String>()
        lateinit var task: ScheduledTask
        // lateinit lets the callback read its own task and record whether the handle was already
        // set when it ran.
        task = ScheduledTask { steps.add(if (task.handle == null) "unset" else "set") }
        val handle = TaskHandle({ steps.add("start") }, null, null)
        DispatchRunnable(task, 0, handle).run()
        assertSame(handle, task.handle)
        // The start action runs first, and the handle is assigned before onHandleSet fires.
        assertEquals(listOf("start", "set"), steps)
    }

    @Test
    fun taskMovesToActiveAndFinishedTasksLeave() {
        val registry = TaskRegistry()
        val finishedEarlier = task(TaskStatus.DONE, "old")
        val pending = task(TaskStatus.PENDING, "p")
        val finished = task(TaskStatus.DONE, "f")
        // This task is active but has no key and no pending entry, so only the refresh of the
        // active set can remove it.
        registry.activeTasks.add(finishedEarlier)
        for (t in listOf(pending, finished)) {
            registry.pendingTasks.add(t)
            registry.tasksByKey[t.handle!!.key()] = t
            // The two-argument form takes a registry and one of its pending tasks.
            DispatchRunnable(registry, t).run()
        }
        assertTrue(registry.pendingTasks.isEmpty())
        // Only the still-pending task ends up active; both finished tasks leave the active set,
        // and the finished task's key leaves the map.
        assertEquals(setOf(pending), registry.activeTasks)
        assertEquals(mapOf("p" to pending), registry.tasksByKey)
    }

    @Test
    fun serialExecutorRunsInOrderOneAtATime() {
        // Three pool threads could run actions in parallel, so steps that never interleave show
        // the serial wrapper lets only one run at a time.
        val pool = Executors.newFixedThreadPool(3)
        val steps = Collections.synchronizedList(ArrayList<String>())
        val done = CountDownLatch(3)
        val serial = SerialExecutor(pool)
        for (i in 0..2) serial.execute {
            steps.add("start $i")
            Thread.sleep(20)
            steps.add("end $i")
            done.countDown()
            // Action 1 throws after counting down, and action 2 must still run, so a failure
            // cannot stall the queue.
            if (i == 1) throw RuntimeException("action failed")
        }
        // Waits at most five seconds for all three actions before checking their order.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        pool.shutdown()
        assertEquals(listOf("start 0", "end 0", "start 1", "end 1", "start 2", "end 2"), steps)
    }
}
