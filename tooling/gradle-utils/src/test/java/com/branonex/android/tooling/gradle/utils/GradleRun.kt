package com.branonex.android.tooling.gradle.utils

import java.io.File

/**
 * Runs Debian's Gradle 4.4.1 in [projectDir] with this module's classes, its dependencies and kotlin-stdlib on the
 * build script classpath, handed to the build script as the property toolingClasspath.
 */
class GradleRun(projectDir: File, environment: Map<String, String> = emptyMap(), vararg args: String) {
    val exitCode: Int
    val output: String

    init {
        val classpath = System.getProperty("java.class.path").split(File.pathSeparator)
            .filterNot { Regex("gradle-api|groovy|junit|hamcrest|test-classes|-tests\\.jar").containsMatchIn(it) }
        val process = ProcessBuilder(
            "gradle", "--offline", "--no-daemon", "--console=plain",
            "-PtoolingClasspath=${classpath.joinToString(File.pathSeparator)}", *args
        ).directory(projectDir).redirectErrorStream(true)
        process.environment().putAll(environment)
        val started = process.start()
        // All output is read before waitFor, so a full pipe can never block the child.
        output = started.inputStream.bufferedReader().readText()
        exitCode = started.waitFor()
    }
}
