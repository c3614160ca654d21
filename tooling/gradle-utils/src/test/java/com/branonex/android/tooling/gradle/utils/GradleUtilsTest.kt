/*
 * Tests the module's Gradle helpers by running one real Gradle build in a temporary project whose
 * script calls each helper and prints the results. Each result goes on a line with its own prefix,
 * and every test checks one of those lines.
 */
package com.branonex.android.tooling.gradle.utils

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GradleUtilsTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val folder = TemporaryFolder()

        /**
         * Shared by every test and filled once by runBuild, so the tests never start Gradle
         * themselves.
         */
        private lateinit var lines: List<String>

        @BeforeClass
        @JvmStatic
        fun runBuild() {
            val project = folder.root
            // The files are empty. Only app.apk matches app\.apk, but both APKs match app.*\.apk,
            // which sets up the several-matches case.
            listOf("apks/app.apk", "apks/app-test.apk", "notes.txt").forEach { File(project, it).apply { parentFile.mkdirs() }.writeText("") }
            // ${'$'} puts a literal dollar sign into the Groovy script, so Groovy, not Kotlin,
            // fills in those values. getFile errors are caught and their message is printed in
            // place of a file name.
            File(project, "build.gradle").writeText(
                """
                buildscript { dependencies { classpath files(toolingClasspath.split(File.pathSeparator)) } }
                import com.branonex.android.tooling.gradle.utils.*
                import kotlin.text.Regex
                def find(String regex, String path) {
                    try { RunCommandKt.getFile(project, new Regex(regex), path).name } catch (FileNotFoundException e) { e.message }
                }
                task utils { doLast {
                    def ok = RunCommandKt.runCommand(project, 'sh', '-c', 'echo out; echo err >&2')
                    def failed = RunCommandKt.runCommand(project, 'sh', '-c', 'echo partial; echo broken >&2; exit 3')
                    println "ok: ${'$'}{ok.didSucceed} ${'$'}{ok.result.exitValue} ${'$'}{ok.stdOutput.trim()}"
                    println "failed: ${'$'}{failed.didSucceed} ${'$'}{failed.result} ${'$'}{failed.errorOutput.trim()}"
                    println "file: " + find('notes\\.txt', null) + ", " + find('app\\.apk', '/apks')
                    println "none: " + find('missing\\.txt', null)
                    println "several: " + find('app.*\\.apk', '/apks')
                    println "android: ${'$'}{AndroidExtensionsKt.isAndroidProject(project)} ${'$'}{AndroidExtensionsKt.getAndroidExtension(project)}"
                    PrettyPrintLnKt.printlnWithStyle('styled', PrintLnStyle.Error)
                } }
                """.trimIndent()
            )
            // -q hides Gradle's own logging, so the output is mostly the script's println lines.
            val run = GradleRun(project, emptyMap(), "-q", "utils")
            // The whole output is the failure message, so a broken build shows its log.
            assertEquals(run.output, 0, run.exitCode)
            lines = run.output.lines()
        }

        /**
         * single throws if no line, or more than one line, starts with the prefix.
         */
        private fun line(prefix: String) = lines.single { it.startsWith(prefix) }
    }

    @Test
    fun `runCommand gives the output of a command that succeeds`() {
        assertEquals("ok: true 0 out", line("ok: "))
    }

    @Test
    fun `runCommand gives the error output of a command that fails without throwing`() {
        // The command exits with 3. The expected null result and false flag show that the failure
        // is reported, not thrown.
        assertEquals("failed: false null broken", line("failed: "))
    }

    @Test
    fun `getFile finds the single matching file under the root project or an optional sub-path`() {
        assertEquals("file: notes.txt, app.apk", line("file: "))
    }

    @Test
    fun `getFile throws FileNotFoundException when no file or several files match`() {
        val root = folder.root.path
        assertEquals("none: Unable to find file in $root that matches missing\\.txt", line("none: "))
        // Both the no-match case and the several-match case give the same message, with the
        // sub-path appended to the root path.
        assertEquals("several: Unable to find file in $root/apks that matches app.*\\.apk", line("several: "))
    }

    @Test
    fun `a plain project is not an Android project`() {
        assertEquals("android: false null", line("android: "))
    }

    @Test
    fun `printlnWithStyle wraps the line in the style's code and resets it`() {
        // The expected line has the style's ANSI escape code before the text and the reset code
        // after it.
        assertTrue(lines.contains("\u001B[31mstyled\u001B[0m"))
    }
}
