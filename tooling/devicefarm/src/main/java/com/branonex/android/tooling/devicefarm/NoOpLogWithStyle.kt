package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.gradle.utils.PrintLnStyle

internal object NoOpLogWithStyle : (String, PrintLnStyle) -> Unit {
  override fun invoke(s: String, style: PrintLnStyle) {
    // No op
  }
}
