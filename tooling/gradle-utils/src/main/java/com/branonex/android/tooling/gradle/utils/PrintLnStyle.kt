/*
 * Named ANSI terminal escape codes used by printlnWithStyle to style console lines.
 */
package com.branonex.android.tooling.gradle.utils

enum class PrintLnStyle(
    val code: String,
) {
    Error("\u001B[31m"),
    Warn("\u001B[33m"),
    Default("\u001B[0m"),
    Success("\u001B[32m"),
    Note("\u001B[90m"),
}
