/*
 * Passes a test run definition to a DeviceFarmCustomRunTask built for the given Gradle project.
 */
package com.branonex.android.tooling.devicefarm.runner

import com.branonex.android.tooling.devicefarm.DeviceFarmCustomRunTask
import org.gradle.api.Project

class DevicefarmTestRunner(private val project: Project) {
  fun runTests(config: TestRunDefinition) {
    // A new task object is created on every call.
    val runner = DeviceFarmCustomRunTask(project)
    runner.runTests(
      config
    )
  }
}
