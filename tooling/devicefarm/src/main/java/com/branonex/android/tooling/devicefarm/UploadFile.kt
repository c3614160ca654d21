/*
 * Sends a local file's bytes to a given URL with curl, and logs and throws if the transfer fails.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import com.branonex.android.tooling.gradle.utils.runCommand
import java.io.File
import org.gradle.api.Project

internal class UploadFile(
  private val project: Project,
  private val resource: File,
  private val resourceUrl: String,
  private val logWithStyle: (String, PrintLnStyle) -> Unit,
) : () -> Unit {
  override fun invoke() {
    // --fail turns an HTTP error status into a non-zero exit, so a rejected upload counts as a
    // failure, and -T sends the file as a PUT.
    val curlResult =
        runCommand(project, "curl", "--fail", "-T", resource.absolutePath, resourceUrl)
    if (!curlResult.didSucceed) {
      logWithStyle("Error with curl for upload\n${curlResult.errorOutput}", PrintLnStyle.Error)
      throw RuntimeException("Error with curl for upload: ${resource.name}")
    }
  }
}
