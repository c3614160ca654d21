/*
 * Base class for coroutine unit tests that share one TestCoroutineScheduler per test. Before each
 * test, setupUnitTest turns off the fatal-exception rethrow flag, makes UTC the default time zone,
 * creates a fresh scheduler and applies the threading mode. After each test, cleanupUnitTest
 * undoes the scheduler setup. runUnitTest, advanceUntilIdle, advanceTimeBy and toTestList all
 * drive that same scheduler, so virtual time advanced through one is seen by the others.
 */
package com.branonex.android.core.common.test

import com.branonex.android.core.common.errors.ExceptionHandler
import com.branonex.android.core.common.time.SeekDuration
import com.branonex.android.core.common.time.SeekTimeZone
import com.branonex.android.core.common.time.SECONDS

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlin.time.Duration.Companion.milliseconds

import org.junit.After
import org.junit.Before

@OptIn(ExperimentalCoroutinesApi::class)
abstract class UnitTest(private val withImmediateThreading: Boolean = false) {
    lateinit var testScheduler: TestCoroutineScheduler
        private set
    private lateinit var testDispatcher: CoroutineDispatcher

    @Before
    fun setupUnitTest() {
        ExceptionHandler.shouldRethrowFatalExceptions = false
        SeekTimeZone.setDefault(SeekTimeZone.UTC)
        // A new scheduler for each test keeps virtual time and queued tasks from carrying over
        // between tests.
        testScheduler = TestCoroutineScheduler()
        testDispatcher = StandardTestDispatcher(testScheduler)
        setCoroutineSchedulers(withImmediateThreading)
    }

    @After
    fun cleanupUnitTest() {
        cleanupCoroutineSchedulers()
    }

    fun advanceUntilIdle() {
        testScheduler.advanceUntilIdle()
    }

    fun advanceTimeBy(duration: SeekDuration) {
        testScheduler.advanceTimeBy(duration.millis)
    }

    fun runUnitTest(
        timeout: SeekDuration = 10.SECONDS,
        testBody: suspend TestScope.() -> Unit,
    ) {
        // Passing testScheduler makes the TestScope share the scheduler used by the advance
        // helpers and toTestList, and the timeout is carried over in milliseconds.
        runTest(testScheduler, timeout = timeout.millis.milliseconds, testBody)
    }

    /**
     * Converts the [Channel] to a test list using the provided [scope].
     */
    suspend fun <T> Channel<T>.toTestList(scope: TestScope): List<T> {
        return receiveAsFlow().toTestList(scope)
    }

    /**
     * Converts the [Flow] to a test list using the provided [scope].
     */
    suspend fun <T> Flow<T>.toTestList(scope: TestScope): List<T> {
        val values = mutableListOf<T>()
        val flow = this

        // The unconfined dispatcher starts collecting before this function returns.
        // backgroundScope cancels the collector when the test ends, so a flow that never completes
        // does not hang runTest.
        scope.backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            flow.toList(values)
        }

        // The list is returned while it is still being filled, so read it only after the emissions
        // have run.
        return values
    }
}
