/*
 * ShardedRunResults keeps a status and logs for each shard, and it reports done only once every
 * shard is marked.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestShard
import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShardedRunResultsTest {

    private val first = TestShard("Shard 1", "s1", "")
    private val second = TestShard("Shard 2", "s2", "")

    @Test
    fun `keeps each shard's status and logs and is done when every shard is marked`() {
        val results = ShardedRunResults(listOf(first, second))

        // The status is trimmed, its line break removed and the shard name put in front, giving
        // 'Shard 1 - Runningtests'.
        results.updateShardStatus(first, " Running\ntests ")
        results.addShardLog(second, "failed", PrintLnStyle.Error)
        assertEquals("Shard 1 - Runningtests", results.getShardStatus(first))
        assertEquals(listOf("failed" to PrintLnStyle.Error), results.getShardLogs(second))

        results.markShardDone(first, true)
        // Shard 2 is not marked yet.
        assertFalse(results.isDone())
        results.markShardDone(second, false)

        assertTrue(results.isDone())
        // Marking a shard done replaces its status with the pass or fail text.
        assertEquals("Shard 1 - ALL TESTS PASSED", results.getShardStatus(first))
        assertEquals("Shard 2 - FAILED", results.getShardStatus(second))
    }
}
