/*
 * Registers a file as an upload in an AWS Device Farm project through the aws CLI and returns the
 * raw command result.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.gradle.utils.ExecDetails
import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import com.branonex.android.tooling.gradle.utils.runCommand
import java.io.File
import org.gradle.api.Project

internal class CreateUpload(
  private val project: Project,
  private val projectArn: String,
  private val resource: File,
  private val uploadType: String,
  private val logWithStyle: (String, PrintLnStyle) -> Unit,
) : Function0<ExecDetails> {
  override fun invoke(): ExecDetails {
    // The query limits the reply to the upload's ARN and URL as text, and the upload takes the
    // file's own name.
    val result = runCommand(
        project,
        "aws",
        "devicefarm",
        "create-upload",
        "--project-arn",
        projectArn,
        "--region",
        Aws.REGION,
        "--name",
        resource.name,
        "--type",
        uploadType,
        "--output",
        "text",
        "--query",
        "upload.{ ARN:arn, URL:url }"
    )
    // A failure is logged with its error output and then thrown, so only successful results are
    // returned.
    if (!result.didSucceed) {
      logWithStyle("Error creating upload\n${result.errorOutput}", PrintLnStyle.Error)
      throw RuntimeException("Error creating upload: ${resource.name}")
    }
    return result
  }
}
