/*
 * Describes one test APK and how to run it; the APK comes from a function.
 */
package com.branonex.android.tooling.devicefarm.runner

import java.io.File

data class TestSetDefinition(
  val testApk: () -> File,
  val testApplicationId: String,
  val testRunnerClass: String,
  val packagesUnderTest: String,
  val additionalParams: String? = null
)
