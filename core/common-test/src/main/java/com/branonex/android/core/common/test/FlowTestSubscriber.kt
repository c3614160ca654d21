/*
 * Collects a flow in a launched coroutine and records what it emits, any upstream error and
 * whether collection ended, so tests can chain assertions on that state. collect returns once the
 * job is launched, not when the flow finishes, so assertions see only what the scope has run by
 * then; dispose cancels the job.
 */
package com.branonex.android.core.common.test

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail

class FlowTestSubscriber<T> {

    internal var error: Throwable? = null
    internal var complete = false
    internal val values = mutableListOf<T>()

    private var job: Job? = null

    internal companion object {

        suspend fun <T> observe(
            scope: CoroutineScope,
            upstream: Flow<T>
        ) = FlowTestSubscriber<T>().apply {
            collect(scope, upstream)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    suspend fun collect(scope: CoroutineScope, flow: Flow<T>) {
        job = scope.launch {
            try {
                flow
                    .catch {
                        // The upstream error is stored rather than rethrown, so collection ends
                        // normally and complete is set at the end.
                        error = it
                    }
                    .collect {
                        values += it
                    }
            } catch (t: Throwable) {
                // Set before rethrowing, so a collection cut short by an exception, including
                // cancellation from dispose, also reports complete.
                complete = true
                throw t
            }
            complete = true
        }
    }

    fun assertValueCount(count: Int): FlowTestSubscriber<T> {
        assertEquals(
            "Flow does not have the correct number of items",
            count.toLong(),
            values.size.toLong()
        )
        return this
    }

    fun assertValueAt(index: Int, predicate: (T?) -> Boolean): FlowTestSubscriber<T> {
        assertTrue(
            predicate(values[index])
        )
        return this
    }

    /**
     * Passes if any recorded value matches; fail throws, so the return after it is not reached.
     */
    fun assertValue(predicate: (T?) -> Boolean): FlowTestSubscriber<T> {
        for (t in values) {
            if (predicate(t)) {
                return this
            }
        }
        fail()
        return this
    }

    fun assertComplete(): FlowTestSubscriber<T> {
        assertTrue(complete)
        return this
    }

    fun assertNoErrors(): FlowTestSubscriber<T> {
        assertTrue(error == null)
        return this
    }

    /**
     * With no recorded error the expression yields false and the assertion fails.
     */
    fun assertError(predicate: (Throwable?).() -> Boolean): FlowTestSubscriber<T> {
        assertTrue(error?.predicate() ?: false)
        return this
    }

    fun dispose() {
        job?.cancel()
        job = null
    }
}
