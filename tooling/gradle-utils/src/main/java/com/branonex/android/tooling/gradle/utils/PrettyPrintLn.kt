/*
 * Prints a line prefixed by a style's code and followed by Default's code.
 */
package com.branonex.android.tooling.gradle.utils

fun printlnWithStyle(line: String, style: PrintLnStyle) {
    val consoleLine = "${style.code}$line${PrintLnStyle.Default.code}"
    println(consoleLine)
}
