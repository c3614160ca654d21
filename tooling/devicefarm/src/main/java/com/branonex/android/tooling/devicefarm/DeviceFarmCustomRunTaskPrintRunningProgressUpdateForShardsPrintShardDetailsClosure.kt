package com.branonex.android.tooling.devicefarm

/**
 * Prints the details of each shard involved in the test run to the console.
 */
internal class DeviceFarmCustomRunTaskPrintRunningProgressUpdateForShardsPrintShardDetailsClosure(
  private val result: ShardedRunResults,
  private val task: DeviceFarmCustomRunTask
) : () -> Unit {
  override fun invoke() {
    result.shards.forEach {
      task.project.exec(DeviceFarmCustomRunTaskPrintRunningProgressUpdateForShardsPrintShardDetailsClosure1x1(result, it))
      println()
    }
  }
}
