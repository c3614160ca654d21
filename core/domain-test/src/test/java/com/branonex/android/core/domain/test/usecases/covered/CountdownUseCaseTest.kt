/*
 * Runs CountdownUseCase on the virtual clock.
 */
package com.branonex.android.core.domain.test.usecases.covered

import com.branonex.android.core.common.time.MILLISECONDS
import com.branonex.android.core.domain.test.DomainUnitTest
import org.junit.Assert.assertEquals
import org.junit.Test

class CountdownUseCaseTest : DomainUnitTest() {

    @Test
    fun `counts down on the test scheduler`() = runUnitTest {
        val values = CountdownUseCase().stream().toTestList(this)

        // 3 is emitted at 0 ms and 2 at 1000 ms; 1 is not due until 2000 ms.
        advanceTimeBy(1_500.MILLISECONDS)

        assertEquals(listOf(3, 2), values)
    }
}
