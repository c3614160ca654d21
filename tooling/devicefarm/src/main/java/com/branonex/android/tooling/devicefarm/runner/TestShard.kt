package com.branonex.android.tooling.devicefarm.runner

/**
 * A run's shards are listed directly, unlike its lazily supplied tests and APKs.
 */
data class TestShard(
  //A human readable name
  val name: String,
  //A short identifier for the shard
  val slug: String,
  //The test parameters for this shard
  val params: String
)
