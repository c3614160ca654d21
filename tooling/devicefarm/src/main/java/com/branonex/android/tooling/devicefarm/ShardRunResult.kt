/*
 * Pairs a shard's ARN with a flag for hitting the scheduling timeout.
 */
package com.branonex.android.tooling.devicefarm

data class ShardRunResult(
  val shardArn: String,
  val didHitSchedulingTimeout: Boolean
)
