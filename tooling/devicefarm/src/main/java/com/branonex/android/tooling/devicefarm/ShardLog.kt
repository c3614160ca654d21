/*
 * Adapts a plain logger so each message is recorded against this shard in the shared
 * ShardedRunResults.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestShard

internal class ShardLog(private val results: ShardedRunResults, val shard: TestShard) : (String) -> Unit {

  override fun invoke(message: String) {
    results.addShardLog(shard, message)
  }

}
