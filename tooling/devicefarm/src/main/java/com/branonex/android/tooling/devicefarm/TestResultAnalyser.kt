/*
 * Classifies the device-farm jobs of one shard run as succeeded, failed or to be retried, and
 * prints and reports the outcome for each device. processResults gets the run's jobs from
 * Aws.listJobsForTestRun and sorts them by the job result string. For PASSED or FAILED jobs it
 * downloads the instrumentation log into a shared folder under the project root. parseLogFile then
 * counts status codes, crash markers and SeekTest lines in that log to decide the device's result.
 * Every device adds lines to the report through addToTestReport, and the per-device results are
 * merged into one ShardResult.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestShard
import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import org.gradle.api.Project

object TestResultAnalyser {
    /**
     * Folder under the project root that holds every downloaded instrumentation log; each download
     * gets its own file name so runs do not overwrite each other.
     */
    private const val LOG_DIR = "instrumentation-logs/"

    private const val JOB_RESULT_PASSED = "PASSED"
    private const val JOB_RESULT_FAILED = "FAILED"
    private const val JOB_RESULT_STOPPED = "STOPPED"
    
    /**
     * When devices are combined, Failed outranks Retry, and Retry outranks Succeeded.
     */
    enum class ShardResult {
        Succeeded,
        Failed,
        Retry,
    }

    /** Print out the results of every device in the run, and combine them into a single ShardResult */
    fun processResults(
        project: Project,
        shardRunArn: String,
        didHitSchedulingTimeout: Boolean,
        shard: TestShard,
        log: (String) -> Unit,
        logWithStyle: (String, PrintLnStyle) -> Unit,
        addToTestReport: (String) -> Unit
    ): ShardResult {

        val logDirPath: Path = Paths.get(project.rootDir.absolutePath, LOG_DIR)
        // mkdir creates only this last folder level, and its false return when the folder already
        // exists is ignored.
        val logDir: File = File(logDirPath.toUri()).also { it.mkdir() }

        val jobs = Aws.listJobsForTestRun(
            project = project,
            testRunArn = shardRunArn,
            logWithStyle = logWithStyle
        )

        return jobs
            .map { job ->
                log("")

                // Stays "0m0s" unless a log was read, and that value goes into the summary report
                // line below.
                var totalRuntimeForShard = "0m0s"
                val deviceName = "${job.deviceName} [Android ${job.deviceOS}]"

                // Branch order matters: any result other than PASSED, FAILED or STOPPED leads to
                // Retry, and STOPPED leads to Failed. A job result of FAILED is not taken as-is;
                // it falls through to log parsing, which decides the real outcome.
                val jobResult = when {
                    job.result.let {
                        it != JOB_RESULT_PASSED && it != JOB_RESULT_FAILED && it != JOB_RESULT_STOPPED
                    } -> {
                        // non pass/fail/stopped states mean that the job may have errored due to an AWS issue, we should retry
                        log(deviceName)
                        logWithStyle(
                            "    Run failed due to AWS error (${job.result})",
                            PrintLnStyle.Error
                        )
                        log("")
                        ShardResult.Retry
                    }
                    job.result == JOB_RESULT_STOPPED -> {
                        // Run was stopped, mark as failed and notify user
                        log(deviceName)
                        logWithStyle(
                            "    Run failed with status STOPPED",
                            PrintLnStyle.Error
                        )
                        // The scheduling-timeout flag is supplied by the caller, and only then is
                        // a TIMEOUT line added to the report.
                        if (didHitSchedulingTimeout) {
                            log("    The run was stopped due to exceeding the maximum scheduling time as configured")
                            addToTestReport("TestResultLogStart|$deviceName| Test run stopped due to max scheduling time exceeded|TIMEOUT|TestResultLogEnd")
                        } else {
                            log("    The run may have been manually stopped in the AWS web console, or we may have hit the timeout for on device run time (does not include scheduling)")
                        }
                        log("")
                        ShardResult.Failed
                    }
                    else -> {
                        val instrumentationLog =
                            downloadInstrumentationLog(project, logDir, shard, job, logWithStyle)
                        // canRead is false when the file was never written, for example when every
                        // download attempt failed, so the device is retried rather than failed.
                        if (!instrumentationLog.canRead()) {
                            log(deviceName)
                            logWithStyle(
                                "    Run failed due to no results produced (${job.result})",
                                PrintLnStyle.Error
                            )
                            log("")
                            ShardResult.Retry
                        } else {
                            val instrumentationLogText: List<String> = instrumentationLog
                                .readText(charset = Charset.defaultCharset())
                                .split('\n')

                            totalRuntimeForShard = getTotalRuntime(instrumentationLogText)
                            log("$deviceName $totalRuntimeForShard")
                            parseLogFile(
                                instrumentationLogText,
                                log,
                                logWithStyle,
                                addToTestReport,
                                deviceName
                            )
                        }
                    }
                }
                // A Retry result is also reported as FAILED here, because the report only knows
                // PASSED and FAILED.
                val resultAsString = if (jobResult == ShardResult.Succeeded) "PASSED" else "FAILED"
                // Report entries are pipe-separated as start marker, device, message, status and
                // end marker.
                addToTestReport("TestResultLogStart|$deviceName| Phone run result - total time $totalRuntimeForShard|$resultAsString|TestResultLogEnd")
                jobResult
            }
            .run {
                // Merge example: [Succeeded, Retry, Failed] gives Failed, and [Succeeded, Retry]
                // gives Retry. A run with no jobs gives Succeeded.
                when {
                    contains(ShardResult.Failed) -> ShardResult.Failed
                    contains(ShardResult.Retry) -> ShardResult.Retry
                    else -> ShardResult.Succeeded
                }
            }
    }

    private fun downloadInstrumentationLog(
        project: Project,
        logDir: File,
        shard: TestShard,
        jobInfo: Aws.JobInfo,
        logWithStyle: (log: String, styling: PrintLnStyle) -> Unit
    ): File {
        val fileNameAndroidSpecific =
            """${shard.slug}-${jobInfo.deviceName}-${UUID.randomUUID()}.txt"""
        // Strips every character outside letters, digits, dot, underscore and hyphen, so "Pixel 6
        // [x]" becomes "Pixel6x". The UUID keeps names unique for the same shard and device.
        val fileName = fileNameAndroidSpecific.replace("[^A-Za-z0-9._-]".toRegex(), "")
        val file = File(Paths.get(logDir.absolutePath, fileName).toUri())
        val downloadLogTask = DownloadInstrumentationLog(project, jobInfo, file, logWithStyle)
        // The file is returned whatever the retries achieved; the caller checks canRead to detect
        // a failed download.
        retry(5, downloadLogTask)
        return file
    }

    /**
     * One test as read from the SeekTest lines; time is treated as seconds by printTimeBetween.
     */
    data class SeekTestResult(
        val status: String,
        val testName: String,
        val time: Int
    )

    /** Parse the instrumentation log of a single device into a ShardResult */
    private fun parseLogFile(
        instrumentationLogText: List<String>,
        log: (String) -> Unit,
        logWithStyle: (String, PrintLnStyle) -> Unit,
        addToTestReport: (String) -> Unit,
        deviceName: String
    ): ShardResult {

        /**
         * The result is judged against the numtests values declared by each module in the log.
         */
        val expectedTests = calculateTotalExpectedTests(instrumentationLogText)
        val passedTests = instrumentationLogText
            .filter { it.contains("INSTRUMENTATION_STATUS_CODE: 0") }
            .size
        val ignoredTests = instrumentationLogText
            .filter { it.contains("INSTRUMENTATION_STATUS_CODE: -3") }
            .size
        val skippedTests = instrumentationLogText
            .filter { it.contains("INSTRUMENTATION_STATUS_CODE: -4") }
            .size
        /**
         * Counts every negative status code, then removes the ignored (-3) and skipped (-4) ones.
         * Example: 10 negative lines, two -3 and one -4, gives 7 errored.
         */
        val erroredTests = instrumentationLogText
            .filter { it.contains("INSTRUMENTATION_STATUS_CODE: -") }
            .size - ignoredTests - skippedTests

        /**
         * Each matching line counts once, case-insensitively.
         */
        val processCrashes = instrumentationLogText
            .filter { it.contains("Process crashed", ignoreCase = true)}
            .size

        val uiAutomatorCrashed: Boolean = instrumentationLogText.any { it.contains(
            "java.lang.IllegalStateException: UiAutomationService android.accessibilityservice.IAccessibilityServiceClient",
            ignoreCase = true
        ) }

        val systemCrashed: Boolean = instrumentationLogText.any { it.contains(
            "INSTRUMENTATION_ABORTED: System has crashed.",
            ignoreCase = true
        ) }

        /**
         * Example: 20 expected with 15 passed, 3 errored, 1 ignored and 1 skipped gives true; any
         * shortfall or excess gives false.
         */
        val haveAllExpectedTestsRun: Boolean = expectedTests == (passedTests + erroredTests + ignoredTests + skippedTests)

        // If UiAutomator crashed expected number of tests will not run!
        if (uiAutomatorCrashed && !haveAllExpectedTestsRun) {
            log("    Run failed with uiAutomator crashed")
            log("")
            addToTestReport("TestResultLogStart|$deviceName|UiAutomator crashed|EXCEPTION|TestResultLogEnd")
            return ShardResult.Retry
        }

        // If there is a process crash, retry the whole shard
        if (processCrashes > 0) {
            log("    Run failed with process crashed")
            log("")
            addToTestReport("TestResultLogStart|$deviceName|Process crashed|EXCEPTION|TestResultLogEnd")
            return ShardResult.Retry
        }

        // If system crashed expected number of tests will not run!
        if (systemCrashed && !haveAllExpectedTestsRun) {
            log("    Run failed with system crashed")
            log("")
            addToTestReport("TestResultLogStart|$deviceName|System crashed|EXCEPTION|TestResultLogEnd")
            return ShardResult.Retry
        }

        logErroredAndFlakyTestNames(instrumentationLogText, logWithStyle, addToTestReport, deviceName)

        if (processCrashes > 0) {
            logWithStyle("    $processCrashes process crashes", PrintLnStyle.Warn)
            addToTestReport("TestResultLogStart|$deviceName|$processCrashes process crashes|PROCESS CRASHED|TestResultLogEnd")
        }

        val resultsText = "$passedTests passed, $erroredTests failed (${skippedTests+ignoredTests} ignored/skipped)"

         /**
          * A count mismatch without a crash marker is a Failed device, not a Retry.
          */
         if (!haveAllExpectedTestsRun) {
             logWithStyle("    Expected $expectedTests but got $resultsText", PrintLnStyle.Error)
             log("")
             addToTestReport("TestResultLogStart|$deviceName|Wrong number of tests ran|EXCEPTION|TestResultLogEnd")
            return ShardResult.Failed
        }

        /**
         * A device with no passed tests fails even when the expected count matched, such as when
         * zero tests were expected.
         */
        if (passedTests == 0) {
             logWithStyle("    Run failed with no tests passed", PrintLnStyle.Error)
             log("")
             addToTestReport("TestResultLogStart|$deviceName|No tests passed|NO TESTS|TestResultLogEnd")
            return ShardResult.Failed
        }

        /**
         * Reached only when counts match and something passed, so any errored test decides between
         * Failed and Succeeded.
         */
        return if (erroredTests > 0) {
            logWithStyle("    $resultsText", PrintLnStyle.Error)
            log("")
            ShardResult.Failed
        }
        else {
            logWithStyle("    $resultsText", PrintLnStyle.Success)
            log("")
            ShardResult.Succeeded
        }
    }

    private fun logErroredAndFlakyTestNames(
        instrumentationLogText: List<String>,
        logWithStyle: (String, PrintLnStyle) -> Unit,
        addToTestReport: (String) -> Unit,
        deviceName: String
    ) {
        // The three line kinds are filtered separately and paired by position. A missing name at
        // an index becomes "Unknown", and a missing or unparsable time becomes 0.
        val statuses = instrumentationLogText.filter { it.contains("SeekTestStatus: ") }
        val testNames = instrumentationLogText.filter { it.contains("SeekTestName: ") }
        val testTimes = instrumentationLogText.filter { it.contains("SeekTestTime: ") }

        val allTests = statuses.mapIndexed { index, status ->
            SeekTestResult(
                status = status.removePrefix("SeekTestStatus: ").trim(),
                testName = testNames.getOrNull(index)?.removePrefix("SeekTestName: ")?.trim()
                    ?: "Unknown",
                time = testTimes.getOrNull(index)?.removePrefix("SeekTestTime: ")?.toIntOrNull() ?: 0
            )
        }

        // The first and last test times mark the span that relLocInVideo is measured against.
        val firstTestTime = allTests.firstOrNull()?.time ?: 0
        val lastTestTime = allTests.lastOrNull()?.time ?: 0

        allTests
            .filter { it.status.contains("FAILURE") }
            .forEachIndexed { index, it ->
                val runtime = printTimeBetween(firstTestTime, it.time)

                // Gives the test's position as a fraction of the span: first 100, last 300 and
                // test at 150 give 0.250. With equal first and last times the float division gives
                // NaN or infinity instead of throwing.
                val relLocInVideo = (it.time - firstTestTime) / (lastTestTime - firstTestTime).toFloat()
                val relLocInVideoFormatted = "%.3f".format(relLocInVideo)

                logWithStyle(
                    "    ${index + 1}) ${it.testName} ${it.status} time: $runtime (relLocInVideo: ${relLocInVideoFormatted})",
                    PrintLnStyle.Error
                )
                addToTestReport("TestResultLogStart|${deviceName}|${it.testName}|TEST ${it.status}|TestResultLogEnd")
            }

        // Flaky tests are listed the same way with warning style, and their numbering starts again
        // at 1.
        allTests
            .filter { it.status.contains("FLAKY") }
            .forEachIndexed { index, it ->
                val runtime = printTimeBetween(firstTestTime, it.time)

                val relLocInVideo = (it.time - firstTestTime) / (lastTestTime - firstTestTime).toFloat()
                val relLocInVideoFormatted = "%.3f".format(relLocInVideo)

                logWithStyle(
                    "    ${index + 1}) ${it.testName} ${it.status} time: $runtime (relLocInVideo: ${relLocInVideoFormatted})",
                    PrintLnStyle.Warn
                )
                addToTestReport("TestResultLogStart|${deviceName}|${it.testName}|TEST ${it.status}|TestResultLogEnd")
            }
    }

    private fun getTotalRuntime(instrumentationLogText: List<String>): String {
        val testTimes = instrumentationLogText.filter { it.contains("SeekTestTime: ") }
        // With no time lines the defaults 0 and 5 give "0m10s". Otherwise, first 100 and last 225
        // give 230 - 100 = 130 seconds, or "2m10s".
        val firstTestTime = testTimes.firstOrNull()?.removePrefix("SeekTestTime: ")?.toIntOrNull() ?: 0
        val lastTestTime = testTimes.lastOrNull()?.removePrefix("SeekTestTime: ")?.toIntOrNull() ?: 5
        return printTimeBetween(firstTestTime, lastTestTime + 5) // Add 5 seconds after the last test time
    }

    // Sums the reported numtests of every test module, each module starting at an " am instrument " line
    private fun calculateTotalExpectedTests(instrumentationLogText: List<String>): Int {
        // Group 0 holds the lines before the first " am instrument " line. Each later group starts
        // at such a line and runs until the next one.
        var currentTestModuleCount = 0
        val groupedResults = mutableMapOf<Int, MutableList<String>>()
        groupedResults[currentTestModuleCount] = mutableListOf()
        instrumentationLogText.forEach { logStatement: String ->
            if (logStatement.contains(" am instrument ")) {
                currentTestModuleCount += 1
                groupedResults[currentTestModuleCount] = mutableListOf(logStatement)
            } else {
                groupedResults[currentTestModuleCount]?.add(logStatement)
            }
        }
        // Only the first numtests line of each group counts, and a group without one adds 0.
        // Keeping only digits turns "INSTRUMENTATION_STATUS: numtests=12" into 12. Modules
        // declaring 12 and 8 give 20.
        return groupedResults.values.sumOf { testModuleList: MutableList<String> ->
            testModuleList.firstOrNull { it.contains("INSTRUMENTATION_STATUS: numtests=") }?.filter { it.isDigit() }?.toIntOrNull() ?: 0
        }
    }

    private fun printTimeBetween(start: Int, end: Int): String {
        // Integer division splits the difference into whole minutes and leftover seconds: 130
        // gives 2 and 10 ("2m10s"), and 65 gives "1m05s".
        val minutes = (end - start) / 60
        val seconds = end - start - (minutes * 60)
        val secondsPadded = seconds.toString().padStart(2, '0')
        return "${minutes}m${secondsPadded}s"
    }

}
