/*
 * Tracks a sharded test run by shard slug: each shard has a current status line and an ordered
 * list of styled log lines. Callers update and read these at any time. A latch sized to the shard
 * count makes isDone true only after markShardDone has been called as many times as there are
 * shards.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestShard
import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import java.util.concurrent.CountDownLatch

class ShardedRunResults(val shards: List<TestShard>) {

    /**
     * With an empty shard list the count starts at zero, so isDone is true at once; each
     * markShardDone call lowers it by one whichever shard is passed.
     */
    private val countDownLatch = CountDownLatch(shards.size)

    private val currentStatuses: MutableMap<String, String?> = shards.associateTo(mutableMapOf()) {
        Pair(it.slug, null)
    }

    private val logs: MutableMap<String, MutableList<Pair<String, PrintLnStyle>>> = shards.associateTo(mutableMapOf()) {
        Pair(it.slug, mutableListOf())
    }

    fun isDone(): Boolean {
        return countDownLatch.count == 0L
    }

    fun updateShardStatus(shard: TestShard, status: String?) {
        // Padding is trimmed, and null resets the shard to its initial unset state.
        currentStatuses[shard.slug] = status?.trim()
    }

    fun getShardStatus(shard: TestShard): String {
        val status = currentStatuses[shard.slug]
        // Newlines are removed so the status fits on one line; a shard with no status yet prints
        // as "name - null".
        return "${shard.name} - ${status?.replace("\n", "")}"
    }

    fun addShardLog(shard: TestShard, log: String, style: PrintLnStyle = PrintLnStyle.Default) {
        // A log for a slug that was not in the constructor's shard list is dropped, since no list
        // exists for it.
        logs[shard.slug]?.add(Pair(log, style))
    }

    fun getShardLogs(shard: TestShard): List<Pair<String, PrintLnStyle>> {
        // Returns the stored mutable list itself, so later addShardLog calls show up in it.
        return logs[shard.slug] ?: emptyList()
    }

    fun markShardDone(shard: TestShard, didSucceed: Boolean) {
        updateShardStatus(shard,
            if (didSucceed)
                STATUS_SHARD_SUCCEEDED
            else
                STATUS_SHARD_FAILED
        )

        countDownLatch.countDown()
    }

    companion object {
        const val STATUS_SHARD_SUCCEEDED = "ALL TESTS PASSED"
        const val STATUS_SHARD_FAILED = "FAILED"
    }
}
