/*
 * Wraps a URL in a terminal escape sequence whose backslashes stay literal.
 */
package com.branonex.android.tooling.devicefarm

internal object FormatRunLink : (String) -> String {

  override fun invoke(url: String): String {
    return "\\033]1339;url='$url';content='AWS Devicefarm Link'\\a"
  }
}
