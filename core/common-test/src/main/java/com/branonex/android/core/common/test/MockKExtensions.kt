/*
 * Provides a MockK stub answer for suspend calls that never returns.
 */
package com.branonex.android.core.common.test

import io.mockk.MockKAdditionalAnswerScope
import io.mockk.MockKStubScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

fun <T, B> MockKStubScope<T, B>.neverAnswers(
    mockAnswer: suspend () -> T
): MockKAdditionalAnswerScope<T, B> {
    return coAnswers {
        withContext(Dispatchers.Unconfined) {
            // Suspends until the calling coroutine is cancelled, so mockAnswer only supplies the
            // answer type.
            delay(Long.MAX_VALUE)
        }
        // Answer will never be called
        mockAnswer()
    }
}
