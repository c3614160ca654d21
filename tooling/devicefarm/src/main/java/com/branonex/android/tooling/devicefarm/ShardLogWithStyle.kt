/*
 * Styled counterpart of ShardLog that passes each message with its PrintLnStyle to
 * ShardedRunResults under the fixed shard.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestShard
import com.branonex.android.tooling.gradle.utils.PrintLnStyle

internal class ShardLogWithStyle(private val results: ShardedRunResults, val shard: TestShard) :
  (String, PrintLnStyle) -> Unit {

  override fun invoke(message: String, style: PrintLnStyle) {
    results.addShardLog(shard, message, style)
  }

}
