/*
 * Runs printf with %b so backslash escapes in the message get expanded.
 */
package com.branonex.android.tooling.devicefarm

import org.gradle.process.ExecSpec

internal class PrintWithEscapes(private val message: String) : (ExecSpec) -> Unit {

  override fun invoke(spec: ExecSpec) {
    spec.commandLine("printf", "%b\n", message)
  }

}
