/*
 * Downloads screenshots for every job of a test run into testScreenshots under the project root.
 * It retries each job's download and logs per-device counts tagged with the shard name.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestShard
import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import org.gradle.api.Project
import java.io.File
import java.nio.file.Paths

object ScreenshotAnalyser {

  private const val OUTPUT_DIR = "testScreenshots/"

  fun downloadScreenshots(
    project: Project,
    testRunArn: String,
    shard: TestShard,
    logWithStyle: (String, PrintLnStyle) -> Unit
  ) {
    val screenshotDir = File(Paths.get(project.rootDir.absolutePath, OUTPUT_DIR).toUri())
    // mkdir creates only this last directory and simply returns false if it already exists.
    screenshotDir.mkdir()

    Aws.listJobsForTestRun(project, testRunArn, logWithStyle).forEach { job ->
      val deviceDescription = "${job.deviceName} [Android ${job.deviceOS}]"

      var numberOfScreenShots = 0
      // retry swallows failures, so if all five attempts fail the count stays 0 and nothing is
      // logged for that device.
      retry(5) {
        numberOfScreenShots = Aws.downloadScreenshots(
          project,
          job.jobArn,
          screenshotDir,
          job.deviceName,
          logWithStyle
        )
      }
      if (numberOfScreenShots > 0) {
        logWithStyle("Downloaded $numberOfScreenShots screenshots for $deviceDescription ${shard.name}", PrintLnStyle.Default)
      }
    }
    logWithStyle("", PrintLnStyle.Default)
    logWithStyle("", PrintLnStyle.Default)
  }

}
