/*
 * Runs a command through Gradle's exec, buffering stdout and stderr and returning them with the
 * exit result, and finds one file under the root directory by name regex.
 */
package com.branonex.android.tooling.gradle.utils

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.File
import java.nio.charset.Charset
import org.gradle.api.Project
import org.gradle.process.internal.ExecException

fun runCommand(project: Project, vararg args: Any): ExecDetails {
    ByteArrayOutputStream().use { outputStream ->
        ByteArrayOutputStream().use { errorStream ->
            val result = try {
                // If exec throws ExecException, result becomes null and didSucceed false.
                project.exec {
                    commandLine(*args)
                    standardOutput = outputStream
                    errorOutput = errorStream
                }
            } catch (e: ExecException) {
                // We "handled" it.
                null
            }

            return ExecDetails(
                result,
                result?.exitValue == 0,
                outputStream.toString(Charset.defaultCharset()),
                errorStream.toString(Charset.defaultCharset())
            )
        }
    }
}

fun Project.getFile(filenameFilter: Regex, path: String? = null): File {
    // path is concatenated directly, so it needs a leading separator, e.g. "/config".
    val fileDirectory = "${rootProject.rootDir}${path ?: ""}"
    val filesMatchingRegex =
        File(fileDirectory).listFiles { _, name -> filenameFilter.matches(name) }

    // Throws when the directory is missing, no file matches, or several match.
    return filesMatchingRegex?.singleOrNull() ?: throw FileNotFoundException(
        "Unable to find file in $fileDirectory that matches $filenameFilter"
    )
}
