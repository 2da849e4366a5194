/*
 * Defers one of many unrelated actions until run() is called: the integer kind fixed at
 * construction selects a branch, and target and payload are cast to whatever that branch needs.
 * Callers build an instance and hand it to a thread, executor or handler, so no work happens at
 * construction time. Branches share no state with each other; each touches only its own two
 * objects plus a few registries and static settings. A kind that does not match the real types of
 * target and payload fails with ClassCastException only when run() executes.
 */
package app.tasks

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Process
import android.os.StrictMode
import android.print.PrintJobInfo

import androidx.fragment.app.E_2

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.measurement.L1_2

import activity.BackDispatcher

import channels.ReplyCallback

import common.ValueHolder

import completion.TaskCompletion

import components.DeferredProvider
import components.DeferredSet

import compress.ResultHandler
import compress.ResultHandlers

import config.CompressConfig

import core.AppInstance

import events.Event
import events.EventHandler

import executors.DelegatingFuture
import executors.ThreadConfig

import exif.ExifData

import fonts.FontCallback

import handlers.DeferredHandler

import inject.Provider

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import logging.Logger

import observers.ObserverAdapter

import printing.PrintSession

import queue.SerialExecutor

import receivers.IntentHandler

import registry.FormatRegistry

import sources.InfoSource

class DispatchRunnable : Runnable {
    /**
     * Selects the branch in run(); 0 through 17 have their own branches and any other value takes
     * the else branch.
     */
    val kind: Int
    /**
     * Untyped on purpose; together with payload its meaning depends entirely on kind.
     */
    val target: Any?
    val payload: Any?

    constructor(target: Any?, kind: Int, payload: Any?) {
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    /**
     * Note the swapped order: the registry comes first here but is stored as payload, and the task
     * becomes target, always with kind 1.
     */
    constructor(payload: TaskRegistry, target: ScheduledTask) : this(target, 1, payload)

    override fun run() {
        when (kind) {
            0 -> {
                val task = target as ScheduledTask
                val handle = payload as TaskHandle

                // The start action runs before the handle is stored, and onHandleSet runs only
                // after, so that hook can read task.handle.
                handle.startAction.run()
                task.handle = handle
                task.onHandleSet.run()
            }

            1 -> {
                val p = payload as TaskRegistry
                val task = target as ScheduledTask

                // Holding the registry's lock makes the pending-to-active move, the key cleanup
                // and the refreshes one step for any code that locks the same registry.
                synchronized(p) {
                    // The copy is taken before the task is added, so the loop below refreshes only
                    // tasks that were already active, and it also stays unaffected if refresh
                    // changes activeTasks.
                    val previouslyActive = HashSet(p.activeTasks)
                    p.pendingTasks.remove(task)
                    p.activeTasks.add(task)

                    // The key entry is dropped when there is no handle, no future, or the future's
                    // status is no longer pending; a task whose future is still pending keeps its
                    // key.
                    if (task.handle == null || task.handle!!.future == null || !(task.handle!!.future!!.value as TaskStatus).isPending()) {
                        if (task.handle?.key() != null) {
                            p.tasksByKey.remove(task.handle?.key())
                        }
                    }

                    // The newly activated task is refreshed first, then every task that was active
                    // before it.
                    p.refresh(task)

                    for (prev in previouslyActive) {
                        p.refresh(prev)
                    }
                }
            }
            2 -> {
                (target as FontCallback).onFontLoaded(payload as Typeface?)
            }
            3 -> {
                val p = target as PrintSession
                val printJob = p.printJob
                // A missing print job is treated as failed, so it takes the "Unable to print"
                // branch.
                val state = if (printJob == null) PrintJobInfo.STATE_FAILED else printJob.info.state
                // A one-element array works as a mutable flag that the caller can read after this
                // runs.
                val success = payload as BooleanArray
                val c: L1_2 = p.callback

                // Final states each report once to the callback and clear success[0]; any
                // other state leaves the flag untouched.
                when (state) {
                    PrintJobInfo.STATE_COMPLETED -> {
                        c.z(p, true, null)
                        success[0] = false
                    }

                    PrintJobInfo.STATE_CANCELED -> {
                        c.z(p, false, null)
                        success[0] = false
                    }

                    PrintJobInfo.STATE_FAILED -> {
                        c.z(p, false, "Unable to print")
                        success[0] = false
                    }

                    else -> {}
                }
            }

            4 -> {
                val p = target as PrintSession
                val printJob = p.printJob
                // Success comes from the job's own completed state; a missing job counts as
                // failure, and the exception message may be null.
                val success = printJob?.isCompleted ?: false
                val errorMsg = (payload as Exception).message
                p.callback.z(p, success, errorMsg)
            }

            5 -> {
                val p = target as DeferredProvider
                val taskProvider = payload as Provider?

                if (p.delegate !== DeferredProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }

                val handler: DeferredHandler?
                synchronized(p) {
                    // Taking and clearing the pending handler and setting the delegate happen in
                    // one locked step.
                    handler = p.pendingHandler
                    p.pendingHandler = null
                    p.delegate = taskProvider
                }

                // the pending handler has to be present at this point, and is handed the provider
                handler!!.handle(taskProvider)
            }

            6 -> {
                val p = target as DeferredSet
                val taskProvider = payload as Provider

                synchronized(p) {
                    // A null values list means the set is not built yet, so the provider is
                    // queued; otherwise it is resolved right away with get() and added.
                    if (p.values == null) {
                        p.pendingProviders.add(taskProvider)
                    } else {
                        p.values!!.add(taskProvider.get())
                    }
                }
            }

            7 -> {
                // The handler is taken from the entry's key, not its value.
                val p = (target as Map.Entry<*, *>).key as EventHandler
                p.handle(payload as Event?)
            }

            8 -> {
                val p = target as ThreadConfig
                // Priority and the optional thread policy are applied to the current thread before
                // the payload runs, and they stay in effect on that thread afterwards.
                Process.setThreadPriority(p.threadPriority)
                p.threadPolicy?.let {
                    StrictMode.setThreadPolicy(it)
                }

                (payload as Runnable).run()
            }

            9 -> {
                val p = target as Callable<*>
                val o = ((payload as ValueHolder).value as DelegatingFuture)

                // The future always receives either the call's result or its Exception; Errors are
                // not caught and propagate.
                try {
                    o.set(p.call())
                } catch (e: Exception) {
                    o.setException(e)
                }
            }

            10 -> {
                val p = target as E_2
                val q = payload as BackDispatcher

                p.lifecycle.a(ObserverAdapter(q, 1, p))
            }

            11 -> {
                val ctx = payload as Context
                val p = target as ResultHandler

                // Arguments are a positional list of nine values, and the index order must match
                // what the sender put in.
                val bytesCoder = p.call.arguments as List<Any>
                val bytes = bytesCoder[0] as ByteArray
                val minWidth = bytesCoder[1] as Int
                val minHeight = bytesCoder[2] as Int
                val quality = bytesCoder[3] as Int
                val rotate = bytesCoder[4] as Int
                val autoRotate = bytesCoder[5] as Boolean
                val formatName = bytesCoder[6] as Int
                val keepExif = bytesCoder[7] as Boolean
                val inSampleSize = bytesCoder[8] as Int

                var ori = 0

                if (autoRotate) {
                    try {
                        // Any EXIF read failure is ignored and leaves the orientation at 0, so no
                        // extra rotation is applied.
                        ori = ExifData(ByteArrayInputStream(bytes)).rotationDegrees()
                    } catch (ignore: Exception) {
                    }
                }

                // the first two sizes trade places when the image lies on its side
                val sideways = ori == 90 || ori == 270

                // Example: minWidth 800, minHeight 600 and EXIF orientation 90 give width 600 and
                // height 800.
                val width = if (sideways) minHeight else minWidth
                val height = if (sideways) minWidth else minHeight

                // Handlers are looked up by the integer format code; a missing one replies with an
                // unsupported_format error instead of compressing.
                val handler = FormatRegistry.handlers[formatName]

                if (handler == null) {
                    Logger.log("No support format.")

                    ResultHandlers.replyError(
                        p, "unsupported_format",
                        "No handler for format=$formatName"
                    )
                } else {
                    val output = ByteArrayOutputStream()
                    try {
                        // The requested rotation and the EXIF orientation are summed without
                        // wrapping, e.g. 90 + 270 passes 360.
                        handler.compress(
                            ctx, bytes,
                            output, width, height, quality, rotate + ori, keepExif, inSampleSize
                        )
                        p.reply(output.toByteArray())
                    } catch (e: Exception) {
                        if (CompressConfig.verbose) e.printStackTrace()
                        ResultHandlers.replyError(
                            p, "unknown",
                            e.message ?: "compress failed"
                        )
                    } finally {
                        // The output stream is closed after both the reply and the error path.
                        output.close()
                    }
                }
            }

            12 -> {
                (target as ReplyCallback?)?.success(payload as Serializable?)
            }

            13 -> {
                var path = target as String
                val task = payload as TaskCompletion

                try {
                    val app = AppInstance.getInstance(path)

                    try {
                        // An IllegalStateException from delete is swallowed, and the task still
                        // completes with a null result.
                        app.delete()
                    } catch (ignore: IllegalStateException) {
                    }

                    task.setResult(null) // Return null when succeed
                } catch (e: Exception) {
                    // Any other failure, including one from the instance lookup, completes the
                    // task exceptionally.
                    task.setException(e)
                }
            }

            14 -> {
                val p = payload as CountDownLatch?
                FlutterFirebaseMessagingBackgroundService.w.E(target as Intent?, p)
            }

            15 -> {
                val p = target as SerialExecutor
                val action = payload as Runnable

                try {
                    action.run()
                } finally {
                    // The finally block schedules the next queued item even when the action
                    // throws, so one failure does not stall the serial queue.
                    p.scheduleNext()
                }
            }

            16 -> {
                val p = target as IntentHandler
                p.handle(payload as Intent?)
            }

            17 -> {
                val task = payload as TaskCompletion
                val source = target as InfoSource

                try {
                    // The task completes with whatever load returns, or with the Exception it
                    // throws.
                    task.setResult(source.load())
                } catch (e: Exception) {
                    task.setException(e)
                }
            }

            else -> {
                (target as JobInfoSchedulerService).jobFinished(payload as JobParameters, false)
            }
        }
    }
}
