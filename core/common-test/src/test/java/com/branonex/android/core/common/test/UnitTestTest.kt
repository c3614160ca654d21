/*
 * runUnitTest gives a test scope whose virtual clock also drives code sent to SeekDispatchers.
 * toTestList collects a flow or channel into a list that fills as the scope runs, and neverAnswers
 * keeps a mocked suspend call suspended.
 */
package com.branonex.android.core.common.test

import com.branonex.android.core.common.threading.SeekDispatchers
import com.branonex.android.core.common.time.SECONDS
import io.mockk.coEvery
import io.mockk.mockk
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UnitTestTest : UnitTest() {

    interface Loader {
        suspend fun load(): Int
    }

    @Test
    fun `coroutines on the Seek dispatchers run on the test scheduler`() = runUnitTest {
        var done = false
        val values = flow {
            emit(1)
            delay(5_000)
            emit(2)
        }.toTestList(this)
        launch(SeekDispatchers.DATA) {
            delay(10_000)
            done = true
        }

        // At 9 s the flow's 5 s delay is over, so both values are in, but the 10 s delay on DATA
        // is not; 2 s more takes the clock past it.
        advanceTimeBy(9.SECONDS)
        assertEquals(listOf(1, 2), values)
        assertEquals(false, done)
        advanceTimeBy(2.SECONDS)
        assertTrue(done)
    }

    @Test
    fun `a channel collects into a test list`() = runUnitTest {
        // Unlimited capacity, so send never suspends here.
        val channel = Channel<String>(Channel.UNLIMITED)
        val values = channel.toTestList(this)

        channel.send("a")
        channel.send("b")

        assertEquals(listOf("a", "b"), values)
    }

    @Test
    fun `neverAnswers keeps the call suspended`() = runUnitTest {
        val loader = mockk<Loader>()
        coEvery { loader.load() }.neverAnswers { 1 }
        var answered = false

        val job = launch { answered = loader.load() == 1 }
        // Even after every pending task has run, load is still suspended.
        advanceUntilIdle()

        assertTrue(job.isActive)
        assertEquals(false, answered)
        job.cancel()
    }
}
