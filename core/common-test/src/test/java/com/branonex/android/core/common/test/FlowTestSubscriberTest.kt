/*
 * testFlowBlocking and test collect a flow into a subscriber whose assertions chain and check
 * values, completion and errors. testBlocking runs its block with the receiver and returns the
 * block's result as it is.
 */
package com.branonex.android.core.common.test

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FlowTestSubscriberTest {

    private class Source {
        fun numbers() = flowOf(1, 2, 3)
    }

    @Test
    fun `testFlowBlocking observes the values and completion of a flow`() {
        Source().testFlowBlocking { numbers() }
            .assertValueCount(3)
            .assertValueAt(0) { it == 1 }
            .assertValue { it == 3 }
            .assertComplete()
            .assertNoErrors()
    }

    @Test
    fun `Flow test records the error of a failing flow`() = runBlocking<Unit> {
        val subscriber = flow {
            emit(1)
            error("broken")
        }.test()

        // The error is recorded rather than thrown. assertError gets the throwable as its
        // receiver, and error() raises IllegalStateException.
        subscriber.assertValueCount(1).assertError { this is IllegalStateException && message == "broken" }
        assertThrows(AssertionError::class.java) { subscriber.assertNoErrors() }
        // This fails because the only recorded value is 1.
        assertThrows(AssertionError::class.java) { subscriber.assertValue { it == 2 } }
    }

    @Test
    fun `testBlocking returns the result of the call`() {
        assertEquals(listOf(1, 2, 3), Source().testBlocking { numbers() }.let { flow -> runBlocking { flow.test().values } })
        assertEquals(6, Source().testBlocking { 6 })
    }
}
