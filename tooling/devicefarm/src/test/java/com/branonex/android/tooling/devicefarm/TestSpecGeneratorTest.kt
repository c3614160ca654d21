/*
 * TestSpecGenerator builds a spec with one am instrument command per test set. Each command
 * carries the shard's parameters, the set's package list and its runner, run through the
 * orchestrator. The spec also grants a permission to the app and puts the commands after the
 * test-commands anchor.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestRunDefinition
import com.branonex.android.tooling.devicefarm.runner.TestSetDefinition
import com.branonex.android.tooling.devicefarm.runner.TestShard
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TestSpecGeneratorTest {

    @Test
    fun `one test command per test set with the shard's params, and the app's permissions granted`() {
        // Both test sets share this APK supplier.
        val apk = { File("test.apk") }
        val config = TestRunDefinition(
            runName = "run",
            appApk = { File("app.apk") },
            applicationId = "com.example.app",
            tests = {
                listOf(
                    TestSetDefinition(apk, "com.example.app.test", "androidx.test.runner.AndroidJUnitRunner", "com.example.app"),
                    TestSetDefinition(apk, "com.example.feature.test", "com.example.Runner", "com.example.feature", ",com.example.more")
                )
            },
            shards = emptyList(),
            deviceList = "pool",
            maxTimeToRunMinutes = 30
        )

        val spec = TestSpecGenerator.generateTestSpec(config, TestShard("Shard 2", "s2", "-e numShards 2 -e shardIndex 1"))
        // Keeps only the instrument command lines of the spec.
        val commands = spec.lines().filter { it.contains(" am instrument ") }

        assertEquals(2, commands.size)
        assertTrue(commands.all { it.contains("am instrument -r -w -e numShards 2 -e shardIndex 1 ") })
        assertTrue(commands[0].contains("-e package com.example.app -e targetInstrumentation com.example.app.test/androidx.test.runner.AndroidJUnitRunner androidx.test.orchestrator/"))
        // The fifth TestSetDefinition argument is appended to the package list as it stands,
        // leading comma included.
        assertTrue(commands[1].contains("-e package com.example.feature,com.example.more -e targetInstrumentation com.example.feature.test/com.example.Runner "))
        // The grant goes to the applicationId of the run.
        assertTrue(spec.contains("- adb shell pm grant com.example.app android.permission.WRITE_EXTERNAL_STORAGE"))
        // The anchor has to come before the first command.
        assertTrue(spec.indexOf("test-commands: &test-commands") < spec.indexOf(commands[0]))
    }
}
