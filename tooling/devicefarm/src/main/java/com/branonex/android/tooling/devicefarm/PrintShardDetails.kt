package com.branonex.android.tooling.devicefarm

/**
 * Prints the details of each shard involved in the test run to the console.
 */
internal class PrintShardDetails(
  private val result: ShardedRunResults,
  private val task: DeviceFarmCustomRunTask
) : () -> Unit {
  override fun invoke() {
    result.shards.forEach {
      // Each status goes through a printf process so its escape sequences are expanded; println
      // adds a blank line between shards.
      task.project.exec(PrintShardStatus(result, it))
      println()
    }
  }
}
