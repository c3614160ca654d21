/*
 * Wraps one log download as a no-argument function: invoking it passes the project, the job's ARN,
 * the target file and the styled logger to Aws.downloadInstrumentationLog.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import java.io.File
import org.gradle.api.Project

internal class DownloadInstrumentationLog(
    private val project: Project,
    private val jobInfo: Aws.JobInfo,
    private val logFile: File,
    private val logWithStyle: (String, PrintLnStyle) -> Unit
) : () -> Unit {

    override fun invoke() {
        Aws.downloadInstrumentationLog(project, jobInfo.jobArn, logFile, logWithStyle)
    }

}
