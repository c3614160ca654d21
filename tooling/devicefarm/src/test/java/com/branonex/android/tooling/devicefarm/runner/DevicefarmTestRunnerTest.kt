/*
 * Each test copies the example build script, with the shard name substituted, and its apks into a
 * temporary project. withStandIn then starts server.py on a devices folder and waits for the
 * server to write an env file. It passes those variables to a GradleRun for a named device pool.
 * Assertions read the exit code and the output's shard status lines and pipe-separated report
 * rows; the server is stopped after each run.
 */
package com.branonex.android.tooling.devicefarm.runner

import com.branonex.android.tooling.gradle.utils.GradleRun
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Runs the example's build script, which calls DevicefarmTestRunner, in Debian's Gradle against the Device Farm
 * stand-in in stubs/devicefarm, on the device pool [pool] read from the folder [devices]; and a small build script of
 * its own against the stand-in's upload endpoint.
 */
class DevicefarmTestRunnerTest {

    /**
     * JUnit finds rules on public fields or getters, so the annotation targets the getter Kotlin
     * generates.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy, so the folder is made during the test, after the rule has set up the temporary folder.
     */
    private val project by lazy { folder.newFolder("project") }

    private fun runExample(
        devices: String,
        pool: String,
        shardName: String = "Shard 2 of 2",
        standInOptions: List<String> = emptyList(),
        whileRunning: Process.() -> Unit = {}
    ): GradleRun {
        // Only the quoted 'Shard 2 of 2' is replaced, so the default name leaves the script
        // unchanged.
        File(project, "build.gradle").writeText(
            File("../../example/devicefarm/build.gradle").readText().replace("'Shard 2 of 2'", "'$shardName'")
        )
        File("../../example/devicefarm/apks").copyRecursively(File(project, "apks"))
        // whileRunning runs on the test thread before Gradle starts, so anything long in it needs
        // its own thread.
        return withStandIn(devices, *standInOptions.toTypedArray()) {
            whileRunning()
            GradleRun(project, it, "-q", "runOnDeviceFarm", "-PdevicePool=$pool")
        }
    }

    private fun withStandIn(devices: String, vararg options: String, run: Process.(Map<String, String>) -> GradleRun): GradleRun {
        // newFolder fails if the folder already exists, so withStandIn can run only once per test.
        val state = folder.newFolder("stand-in")
        val standIn = ProcessBuilder(
            "python3", "../../stubs/devicefarm/server.py", "--devices", devices, "--state", state.path, "--port", "0", *options
        ).inheritIO().start()
        try {
            val environment = File(state, "env")
            // Polls every 100 ms until the server writes its env file; check fails at once if the
            // process has exited.
            while (!environment.exists()) {
                check(standIn.isAlive) { "The Device Farm stand-in did not start" }
                Thread.sleep(100)
            }
            // Each line splits at its first '=', so a value may contain '='; a repeated key keeps
            // its last value.
            val variables = environment.readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
            return standIn.run(variables)
        } finally {
            // This sits in finally, so the server is stopped and waited for even when the build or
            // the wait fails.
            standIn.destroy()
            standIn.waitFor()
        }
    }

    @Test
    fun `a passing pool passes every shard, a percent sign in its name too, and downloads the screenshots`() {
        // The shard name holds a percent sign, which has to reach the output unchanged.
        val run = runExample("../../example/devicefarm/devices", "Example phones", "Shard 2 of 2 (50%)")

        assertEquals(run.output, 0, run.exitCode)
        assertTrue(run.output.contains("Shard 1 of 2 - ALL TESTS PASSED"))
        assertTrue(run.output.contains("Shard 2 of 2 (50%) - ALL TESTS PASSED"))
        // Sorted, because File.list gives no order.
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

    @Test(timeout = 10 * 60 * 1000)
    fun `a run whose state can no longer be read fails its shards with the error`() {
        val run = runExample("../../example/devicefarm/devices", "Example phones",
            standInOptions = listOf("--scheduling-polls", "1000000")) {
            thread {
                // Stops the stand-in once both shards have scheduled their runs
                while (!File(project, "shard1-spec.yml").exists() || !File(project, "shard2-spec.yml").exists()) {
                    Thread.sleep(100)
                }
                // The runs get 30 s more before the server goes away, so the failure comes from
                // the status checks.
                Thread.sleep(30 * 1000)
                // This destroys the server Process, which is the receiver of whileRunning.
                destroy()
            }
        }

        assertNotEquals(0, run.exitCode)
        assertTrue(run.output.contains("Shard 1 of 2 - FAILED"))
        assertTrue(run.output.contains("|NA|Unable to check test run status|EXCEPTION|"))
    }

    @Test
    fun `an upload that the endpoint refuses fails, and a message with a percent sign is printed as it is`() {
        // The script prints text with a percent sign and an escape through PrintWithEscapes. It
        // then has UploadFile post to a path the server refuses, and catches and prints the error.
        File(project, "build.gradle").writeText(
            """
            buildscript { dependencies { classpath files(toolingClasspath.split(File.pathSeparator)) } }
            import com.branonex.android.tooling.devicefarm.*
            task check { doLast {
                project.exec { new PrintWithEscapes('Done 100% \\033[1mnow').invoke(it) }
                def url = new File(System.getenv('AWS_DATA_PATH'), 'devicefarm/2015-06-23/endpoint-rule-set-1.json').text =~ /https:[^"]+/
                try {
                    new UploadFile(project, file('build.gradle'), url[0] + '/uploads/unknown', { m, s -> }).invoke()
                    println 'uploaded'
                } catch (RuntimeException e) { println e.message }
            } }
            """.trimIndent()
        )
        val run = withStandIn("../../example/devicefarm/devices") { GradleRun(project, it, "-q", "check") }

        // The exit code is 0 because the script catches the upload's RuntimeException.
        assertEquals(run.output, 0, run.exitCode)
        // The backslash-033 sequence comes out as the ESC character and 100% stays as written.
        assertTrue(run.output.lines().containsAll(listOf("Done 100% \u001B[1mnow", "Error with curl for upload: build.gradle")))
    }
}
