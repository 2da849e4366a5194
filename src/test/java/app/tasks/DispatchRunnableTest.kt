/*
 * Checks each kind of DispatchRunnable by building one from a target, an integer kind and a
 * payload, running it on the test thread, and asserting the effect on the target or payload. The
 * kinds cover typed callbacks, print results, deferred providers and sets, thread settings,
 * futures, lifecycle observers, deleting an app instance, intents and a fallback that finishes a
 * job.
 */
package app.tasks

import activity.BackDispatcher
import android.app.job.JobParameters
import android.content.Intent
import android.graphics.Typeface
import android.os.Process
import android.os.StrictMode
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import androidx.fragment.app.E_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import common.ValueHolder
import completion.TaskCompletion
import components.DeferredProvider
import components.DeferredSet
import core.AppInstance
import events.Event
import events.EventHandler
import executors.DelegatingFuture
import executors.ThreadConfig
import fonts.FontCallback
import inject.Provider
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import observers.ObserverAdapter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import printing.PrintSession
import receivers.IntentHandler
import sources.InfoSource

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    /**
     * Runs on the calling thread, so every effect can be asserted right after the call.
     */
    private fun run(target: Any?, kind: Int, payload: Any?) = DispatchRunnable(target, kind, payload).run()

    /**
     * Returns the cause the future failed with, unwrapped from the ExecutionException that get
     * throws.
     */
    private fun failure(future: Future<*>) = assertThrows(ExecutionException::class.java) { future.get() }.cause

    /**
     * PrintJob has no public constructor, so reflection builds one from a PrintJobInfo holding the
     * given state and the application's PrintManager.
     */
    private fun printJob(state: Int): PrintJob = ReflectionHelpers.callConstructor(
        PrintJob::class.java,
        from(PrintJobInfo::class.java, PrintJobInfo().apply { setState(state) }),
        from(PrintManager::class.java, RuntimeEnvironment.getApplication().getSystemService(PrintManager::class.java))
    )

    @Test
    fun fontIsDelivered() {
        var loaded: Typeface? = null
        run(FontCallback { loaded = it }, 2, Typeface.DEFAULT_BOLD)
        assertSame(Typeface.DEFAULT_BOLD, loaded)
    }

    @Test
    fun printEndsReportOnceAndClearTheFlag() {
        val calls = ArrayList<Any?>()
        val session = PrintSession { _, completed, error -> calls.add(completed to error) }
        // The two job states and a missing job produce, in order, the first three entries of the
        // expected calls list.
        for (job in listOf(printJob(5), printJob(7), null)) {
            val success = booleanArrayOf(true)
            session.printJob = job
            run(session, 3, success)
            // Each run must set the shared one-element flag to false.
            assertFalse(success[0])
        }
        // Kind 4 reports a failure, using the exception's message as the error text.
        run(session, 4, Exception("paper jam"))
        assertEquals(listOf(true to null, false to null, false to "Unable to print", false to "paper jam"), calls)
    }

    @Test
    fun providerIsProvidedOnce() {
        var handed: Provider? = null
        val deferred = DeferredProvider { handed = it }
        val provider = Provider { "value" }
        run(deferred, 5, provider)
        assertSame(provider, handed)
        // A second delivery to the same DeferredProvider must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(deferred, 5, provider) }
    }

    @Test
    fun deferredSetQueuesOrResolves() {
        val queued = DeferredSet(null)
        val resolved = DeferredSet(HashSet())
        val provider = Provider { "value" }
        // With no value set, the provider is queued; with a set present, its value is added
        // straight to the set instead.
        run(queued, 6, provider)
        run(resolved, 6, provider)
        assertEquals(listOf(provider), queued.pendingProviders)
        assertEquals(setOf("value"), resolved.values)
    }

    @Test
    fun eventReachesItsHandler() {
        var got: Event? = null
        val event = Event()
        // Kind 7 takes a map entry whose key is the handler; the value is not used by the
        // assertion.
        run(SimpleEntry(EventHandler { got = it }, "subscriber"), 7, event)
        assertSame(event, got)
    }

    @Test
    fun actionRunsUnderPriorityAndPolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        var applied = ""
        run(ThreadConfig(Process.THREAD_PRIORITY_BACKGROUND, policy), 8, Runnable {
            // Reads the priority and policy inside the action, so they show what was in force
            // while it ran.
            applied = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}"
        })
        assertEquals("${Process.THREAD_PRIORITY_BACKGROUND} $policy", applied)
    }

    @Test
    fun callableCompletesItsFuture() {
        val done = DelegatingFuture()
        val failed = DelegatingFuture()
        val error = IllegalArgumentException()
        // The future travels inside a ValueHolder, and the callable's result or thrown exception
        // completes it.
        run(Callable { 42 }, 9, ValueHolder(done))
        run(Callable { throw error }, 9, ValueHolder(failed))
        assertEquals(42, done.get())
        assertSame(error, failure(failed))
    }

    @Test
    fun backObserverJoinsTheLifecycle() {
        val activity = E_2()
        run(activity, 10, BackDispatcher())
        // Exactly one observer must be added, and it must be an ObserverAdapter.
        assertTrue(activity.lifecycle.observers.single() is ObserverAdapter)
    }

    @Test
    fun appInstanceIsDeletedByName() {
        // Construction registers "second" in AppRegistry, which the first deletion below relies
        // on.
        AppInstance("second")
        val deleted = TaskCompletion()
        val unknown = TaskCompletion()
        run("second", 13, deleted)
        // The name is already gone, so this deletion must fail its completion with
        // IllegalStateException.
        run("second", 13, unknown)
        assertNull(deleted.get())
        assertTrue(failure(unknown) is IllegalStateException)
    }

    @Test
    fun messageIntentGoesToTheBackgroundExecutor() {
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // Kind 14 passes the intent and the latch to the messaging service's shared executor,
        // which records the intent and counts the latch down.
        run(intent, 14, latch)
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.w.intent)
        assertEquals(0, latch.count)
    }

    @Test
    fun intentReachesItsHandler() {
        var got: Intent? = null
        val intent = Intent("ping")
        run(IntentHandler { got = it }, 16, intent)
        assertSame(intent, got)
    }

    @Test
    fun sourceLoadsIntoTheCompletion() {
        val loaded = TaskCompletion()
        val failed = TaskCompletion()
        val error = IllegalStateException()
        // The loaded value or the thrown exception completes the TaskCompletion.
        run(InfoSource { "info" }, 17, loaded)
        run(InfoSource { throw error }, 17, failed)
        assertEquals("info", loaded.get())
        assertSame(error, failure(failed))
    }

    @Test
    fun otherKindFinishesTheJobWithoutRescheduling() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // Kind 99 falls outside the other kinds, and the job service is expected to finish the
        // given job without asking for a reschedule.
        run(service, 99, JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }
}
