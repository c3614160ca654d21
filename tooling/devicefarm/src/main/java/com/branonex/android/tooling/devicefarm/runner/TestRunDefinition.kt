package com.branonex.android.tooling.devicefarm.runner

import java.io.File

/**
 * APKs, test sets and external data are lambdas, so they are only resolved when invoked.
 * maxTimeToScheduleMinutes defaults to null.
 */
data class TestRunDefinition(
  //A name that can be used to group shards within this run together
  val runName: String,
  val appApk: () -> File,
  val applicationId: String,
  val tests: () -> List<TestSetDefinition>,
  val shards: List<TestShard>,
  val deviceList: String,
  val maxTimeToRunMinutes: Int,
  val maxTimeToScheduleMinutes: Int? = null,
  val additionalApks: () -> List<File> = { listOf() },
  //Optional extra data file for the run, null when there is none
  val externalData: () -> File? = { null }
)
