/*
 * retry stops at the first success and swallows failures once maxRetries is reached.
 * retryWithBackoff returns the first result.
 */
package com.branonex.android.tooling.devicefarm

import org.junit.Assert.assertEquals
import org.junit.Test

class RetryTest {

    @Test
    fun `retry stops at the first success`() {
        var calls = 0

        // The first call fails and the second succeeds, so there are two calls.
        retry(5) { if (++calls < 2) error("flaky") }

        assertEquals(2, calls)
    }

    @Test
    fun `retry gives up after maxRetries without throwing`() {
        var calls = 0

        retry(3) { calls++; error("broken") }

        assertEquals(3, calls)
    }

    @Test
    fun `retryWithBackoff returns the first success`() {
        var calls = 0

        assertEquals("done", retryWithBackoff(3) { calls++; "done" })
        assertEquals(1, calls)
    }
}
