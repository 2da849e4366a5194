/*
 * Tracks scheduled tasks in a pending set, an active set and a map by key. refresh drops a task
 * from the active set only when its handle's holder contains a TaskStatus that is not PENDING. A
 * null handle, holder or value, or a PENDING status, keeps the task.
 */
package app.tasks

class TaskRegistry {
    val pendingTasks = HashSet<ScheduledTask>()
    val activeTasks = HashSet<ScheduledTask>()
    val tasksByKey = HashMap<Any?, ScheduledTask>()

    fun refresh(task: ScheduledTask) {
        if ((task.handle?.future?.value as TaskStatus?)?.isPending() == false) {
            activeTasks.remove(task)
        }
    }
}
