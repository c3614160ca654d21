/*
 * Carries one command run's exit result, success flag and captured output text.
 */
package com.branonex.android.tooling.gradle.utils

import org.gradle.process.ExecResult

data class ExecDetails(
    val result: ExecResult?,
    val didSucceed: Boolean,
    val stdOutput: String,
    val errorOutput: String,
)
