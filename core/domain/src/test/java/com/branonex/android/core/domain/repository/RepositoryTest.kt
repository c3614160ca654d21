/*
 * The readers and parameter overloads of Repository and MutableRepository all come from
 * getWithTimestamp and refresh, and clear goes through update. refreshIfOlderThan refreshes only
 * data whose timestamp is too old, and a repository without getWithTimestamp cannot be read.
 */
package com.branonex.android.core.domain.repository

import com.branonex.android.core.common.time.HOURS
import com.branonex.android.core.common.time.MINUTES
import com.branonex.android.core.common.time.SeekDateTime
import com.branonex.android.core.domain.models.TimestampedData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class RepositoryTest {

    private class NameRepository(name: String?, timestamp: SeekDateTime) : MutableRepository<String?, String?> {
        val state = MutableStateFlow(TimestampedData(name, timestamp))
        /**
         * Counts refresh calls, so the tests can see which overloads and checks reached it.
         */
        var refreshes = 0

        override fun getWithTimestamp() = state

        override fun refresh() {
            refreshes++
        }

        override suspend fun update(delta: String?) {
            // Stamps the new value with the current time.
            state.value = TimestampedData(delta, SeekDateTime.now())
        }
    }

    /**
     * Overrides nothing, so it has only the default members.
     */
    private class MinimalRepository : Repository<Int>

    @Test
    fun `get, getLatest and the param overloads come from getWithTimestamp and refresh`() = runBlocking<Unit> {
        val repository = NameRepository("Ann", SeekDateTime.now())

        assertEquals("Ann", repository.getLatest())
        assertEquals("Ann", repository.getLatest(42))
        assertEquals("Ann", repository.get("param").first())
        assertEquals("Ann", repository.getWithTimestamp(1).first().data)
        /**
         * The overload with a parameter reaches the no-argument refresh, which counts it once.
         */
        repository.refresh(1)
        assertEquals(1, repository.refreshes)
    }

    @Test(expected = NotImplementedError::class)
    fun `a repository without getWithTimestamp cannot be read`() {
        MinimalRepository().get()
    }

    @Test
    fun `clear updates with null`() = runBlocking<Unit> {
        val repository = NameRepository("Ann", SeekDateTime.now())

        // clear goes through update with null, so the latest value becomes null.
        repository.clear()

        assertEquals(null, repository.getLatest())
    }

    @Test
    fun `refreshIfOlderThan refreshes only stale data`() = runBlocking<Unit> {
        // 30 minutes is within the 1 hour limit and 2 hours is not, so only the stale repository
        // refreshes.
        val fresh = NameRepository("Ann", SeekDateTime.now() - 30.MINUTES)
        val stale = NameRepository("Bob", SeekDateTime.now() - 2.HOURS)

        fresh.refreshIfOlderThan(1.HOURS)
        stale.refreshIfOlderThan(1.HOURS)

        assertEquals(listOf(0, 1), listOf(fresh.refreshes, stale.refreshes))
    }
}
