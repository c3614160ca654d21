/*
 * Adapts a styled logger into a one-argument logger that always passes PrintLnStyle.Default.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.gradle.utils.PrintLnStyle

internal class LogWithDefaultStyle(
  private val logWithStyle: (String, PrintLnStyle) -> Unit
) :
  (String) -> Unit {

  override fun invoke(message: String) {

    logWithStyle(message, PrintLnStyle.Default)
  }

}
