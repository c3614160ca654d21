/*
 * dataContext, domainContext and the flow helpers run their blocks on the Seek Data and Seek
 * Domain threads. An exception thrown inside a context block comes out as a DomainException.
 */
package com.branonex.android.core.common.threading

import com.branonex.android.core.common.errors.DomainException
import com.branonex.android.core.common.errors.ErrorDetail
import com.branonex.android.core.common.errors.ErrorReason
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SeekDispatchersTest {

    /**
     * Drops anything after ' @', such as the coroutine name that debug mode appends to thread
     * names.
     */
    private fun thread() = Thread.currentThread().name.substringBefore(" @")

    @Test
    fun `dataContext and domainContext run the block on the Seek threads`() = runBlocking {
        assertEquals("Seek Data Thread", dataContext { thread() })
        assertEquals("Seek Domain Thread", domainContext { thread() })
    }

    @Test
    fun `a RuntimeException becomes a DomainException and a DomainException stays as it is`() = runBlocking {
        // An IllegalStateException becomes a DomainException with Errored(ErrorDetail(class name,
        // message)), which here is the class name and 'broken'.
        val translated = runCatching { dataContext { throw IllegalStateException("broken") } }.exceptionOrNull()
        val domain = DomainException(ErrorReason.UserFacingError("Not allowed"))
        val kept = runCatching { domainContext { throw domain } }.exceptionOrNull()

        assertEquals(
            ErrorReason.Errored(ErrorDetail(IllegalStateException::class.java.name, "broken")),
            (translated as DomainException).errorReason
        )
        // An existing DomainException passes through as the same instance.
        assertSame(domain, kept)
    }

    @Test
    fun `flow helpers map on the Seek threads`() = runBlocking {
        assertEquals(listOf("1 Seek Domain Thread"), flowOf(1).mapOnDomain { "$it ${thread()}" }.toList())
        // 1 maps to null and is dropped, so only 2 is emitted.
        assertEquals(listOf("2 Seek Data Thread"), flowOf(1, 2).mapNotNullOnData { if (it > 1) "$it ${thread()}" else null }.toList())
    }
}
