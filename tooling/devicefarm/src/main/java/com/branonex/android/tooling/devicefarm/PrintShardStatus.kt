/*
 * Runs printf with "%b" on a shard's status, so backslash escapes in that text reach the terminal
 * interpreted.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestShard
import org.gradle.process.ExecSpec

internal class PrintShardStatus(
    private val result: ShardedRunResults,
    private val shard: TestShard
) : (ExecSpec) -> Unit {
    override fun invoke(exec: ExecSpec) {
        exec.commandLine("printf", "%b", result.getShardStatus(shard))
    }
}
