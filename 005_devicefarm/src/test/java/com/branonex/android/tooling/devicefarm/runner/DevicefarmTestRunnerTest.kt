package com.branonex.android.tooling.devicefarm.runner

import com.branonex.android.tooling.gradle.utils.GradleRun
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Runs the example's build script, which calls DevicefarmTestRunner, in Debian's Gradle against the Device Farm
 * stand-in in stubs/devicefarm, on the device pool [pool] read from the folder [devices].
 */
class DevicefarmTestRunnerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val project by lazy { folder.newFolder("project") }

    private fun runExample(devices: String, pool: String): GradleRun {
        File("../example/devicefarm/build.gradle").copyTo(File(project, "build.gradle"))
        File("../example/devicefarm/apks").copyRecursively(File(project, "apks"))
        val state = folder.newFolder("stand-in")
        val standIn = ProcessBuilder(
            "python3", "../stubs/devicefarm/server.py", "--devices", devices, "--state", state.path, "--port", "0"
        ).inheritIO().start()
        try {
            val environment = File(state, "env")
            while (!environment.exists()) {
                check(standIn.isAlive) { "The Device Farm stand-in did not start" }
                Thread.sleep(100)
            }
            val variables = environment.readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
            return GradleRun(project, variables, "-q", "runOnDeviceFarm", "-PdevicePool=$pool")
        } finally {
            standIn.destroy()
            standIn.waitFor()
        }
    }

    @Test
    fun `a passing pool passes every shard and downloads the screenshots`() {
        val run = runExample("../example/devicefarm/devices", "Example phones")

        assertEquals(run.output, 0, run.exitCode)
        assertTrue(run.output.contains("Shard 1 of 2 - ALL TESTS PASSED"))
        assertTrue(run.output.contains("Shard 2 of 2 - ALL TESTS PASSED"))
        assertEquals(
            listOf("Galaxy-S23_login_screen.png", "Pixel-7_login_screen.png"),
            File(project, "testScreenshots").list()?.sorted()
        )
    }

    @Test
    fun `a failing test or fewer tests than expected fail the build and are reported`() {
        val run = runExample("src/test/data/failing", "Failing phones")

        assertNotEquals(0, run.exitCode)
        assertTrue(run.output.contains("Test run failed"))
        assertTrue(run.output.contains("Shard 1 of 2 - FAILED"))
        assertTrue(run.output.contains("|Pixel_failing [Android 12]|com.example.app.CheckoutTest#paysByCard|TEST FAILURE|"))
        assertTrue(run.output.contains("Expected 3 but got 1 passed, 0 failed (0 ignored/skipped)"))
        assertTrue(run.output.contains("|Pixel_short [Android 12]|Wrong number of tests ran|EXCEPTION|"))
    }

    @Test
    fun `a process crash and a device without a log are retried, then fail`() {
        val run = runExample("src/test/data/crashing", "Crashing phones")

        assertNotEquals(0, run.exitCode)
        assertTrue(run.output.contains("Test run failed"))
        assertTrue(run.output.contains("|Pixel_crash [Android 12]|Process crashed|EXCEPTION|"))
        assertTrue(run.output.contains("Run failed due to AWS error (ERRORED)"))
        assertTrue(run.output.contains("Retry 3: Run arn"))
        assertTrue(run.output.contains("|NA|Shard retried 3 times|RETRIED|"))
    }
}
