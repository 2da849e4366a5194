/*
 * Pairs a callback with a nullable handle, which is null until assigned; the scheduling test
 * expects the callback to run only after the handle is set.
 */
package app.tasks

class ScheduledTask(val onHandleSet: Runnable) {
    var handle: TaskHandle? = null
}
