/*
 * Drives the AWS Device Farm CLI from Gradle by running `aws devicefarm` commands through
 * runCommand and parsing their tab-separated text output by column position. A typical flow
 * uploads the app, test APK and a generated test spec with uploadResource, looks up a device pool
 * ARN, schedules a run with those ARNs, polls queryTestRunState, then lists jobs and downloads
 * each job's instrumentation log and screenshots with curl. Every aws call here shares REGION.
 * Most calls treat output that lacks the Device Farm ARN prefix, or a failed command, as an error:
 * they log stderr through the caller's logWithStyle callback and then throw RuntimeException.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestRunDefinition
import com.branonex.android.tooling.devicefarm.runner.TestShard
import com.branonex.android.tooling.gradle.utils.ExecDetails
import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import com.branonex.android.tooling.gradle.utils.runCommand
import java.io.File
import java.nio.file.Paths
import org.gradle.api.Project

// Wrapper for running AWS CLI commands
object Aws {
    /**
     * Passed as --region to each aws command in this object, so every ARN handled here must belong
     * to this region.
     */
    internal const val REGION = "us-west-2"
    /**
     * Used to validate command output: a successful create or lookup prints an ARN, so output that
     * doesn't start with this prefix is treated as failure.
     */
    private const val DEVICE_FARM_ARN_PREFIX = "arn:aws:devicefarm"

    /**
     * Creates an upload slot (through retryWithBackoff with 5), sends the file to the returned URL
     * (with 3), then polls get-upload until the status leaves INITIALIZED/PROCESSING. Only a final
     * SUCCEEDED returns the resource ARN, which scheduleTestRun later takes as apkArn, testApkArn
     * or testSpecArn.
     */
    fun uploadResource(project: Project,
                       resource: File,
                       uploadType: String,
                       projectArn: String,
                       logWithStyle: (String, PrintLnStyle) -> (Unit)): String {

        val uploadResult = retryWithBackoff(5,
                CreateUpload(project, projectArn, resource, uploadType, logWithStyle))

        // CreateUpload's output is expected as "<arn>\t<url>". Output without a tab makes the [1]
        // index throw IndexOutOfBoundsException before the prefix check below runs.
        val resourceArn = uploadResult.stdOutput.split("\t")[0].trim()
        val resourceUrl = uploadResult.stdOutput.split("\t")[1].trim()

        if (resourceArn.startsWith(DEVICE_FARM_ARN_PREFIX) && resourceUrl.startsWith("https://")) {
            retryWithBackoff(3, UploadFile(project, resource, resourceUrl, logWithStyle))

            // Seeded as INITIALIZED so the polling loop always runs at least once.
            var uploadState = "INITIALIZED"
            var uploadStateResult: ExecDetails? = null

            // Polling has no attempt limit; it ends on any other status text, including empty
            // output from a failed command, which then falls into the failure branch.
            while (uploadState == "INITIALIZED" || uploadState == "PROCESSING") {
                uploadStateResult = runCommand(project,
                        "aws", "devicefarm", "get-upload",
                        "--arn", resourceArn,
                        "--region", REGION,
                        "--output", "text",
                        "--query", "*.status")
                uploadState = uploadStateResult.stdOutput.trim()
                // Pauses 100 ms between get-upload calls.
                Thread.sleep(100L)
            }

            if (uploadState != "SUCCEEDED") {
                // The null fallback only satisfies the nullable type, since the loop has always
                // assigned a result by this point.
                logWithStyle(uploadStateResult?.errorOutput ?: "", PrintLnStyle.Error)
                throw RuntimeException("Unable to upload ${resource.name}, finished with state: $uploadState")
            } else {
                logWithStyle("""Uploaded ${resource.name} ($resourceArn)""", PrintLnStyle.Default)
                return resourceArn
            }
        } else {
            throw RuntimeException("Unable to get details for upload of ${resource.name}")
        }
    }

    /**
     * Filters PRIVATE device pools by exact name with a JMESPath query. No match yields empty
     * output, which fails the prefix check and throws.
     */
    fun retrieveDeviceListArn(project: Project,
                              deviceListName: String,
                              projectArn: String,
                              logWithStyle: (String, PrintLnStyle) -> (Unit)): String {
        val deviceListArnResult = runCommand(
                project,
                "aws", "devicefarm", "list-device-pools",
                "--arn", projectArn,
                "--region", REGION,
                "--type", "PRIVATE",
                "--output", "text",
                "--query", "devicePools[?name=='$deviceListName'].{ARN: arn}"
        )

        if (!deviceListArnResult.stdOutput.startsWith(DEVICE_FARM_ARN_PREFIX)) {
            logWithStyle(deviceListArnResult.errorOutput, PrintLnStyle.Error)
            throw RuntimeException("Unable to retrieve devicelist ARN")
        } else {
            return deviceListArnResult.stdOutput.trim()
        }
    }

    /**
     * Returns one JobInfo per non-blank output line, that is, one per job (device) in the run.
     */
    fun listJobsForTestRun(project: Project,
                           testRunArn: String,
                           logWithStyle: (String, PrintLnStyle) -> (Unit)): List<JobInfo> {
        val listJobsResult = runCommand(
                project,
                "aws", "devicefarm", "list-jobs",
                "--arn", testRunArn,
                "--region", REGION,
                "--output", "text",
                "--query", "jobs[*].{ARN:arn, DEVICEARN:device.arn, DEVICENAME:name, OS:device.os, RESULT:result, STATUS:status }"
        )

        if (!listJobsResult.didSucceed) {
            logWithStyle(listJobsResult.errorOutput, PrintLnStyle.Error)
            throw RuntimeException("Unable to retrieve device info")
        } else {
            return listJobsResult.stdOutput.split("\n").mapNotNull {  deviceData ->
                if (deviceData.isBlank()) {
                    null
                } else {
                    // Columns follow the query's key order: 0 job ARN, 1 device ARN, 2 job name, 3
                    // OS, 4 result, 5 status. A line with fewer than six tab-separated fields
                    // throws IndexOutOfBoundsException.
                    val jobArn = deviceData.split("\t")[0].trim()
                    val deviceArn = deviceData.split("\t")[1].trim()
                    val deviceName = deviceData.split("\t")[2].trim()
                    val deviceOS = deviceData.split("\t")[3].trim()
                    val jobResult = deviceData.split("\t")[4].trim()
                    val jobStatus = deviceData.split("\t")[5].trim()
                    // Result (column 4) and status (column 5) are passed swapped so that they
                    // match JobInfo's parameter order, status before result.
                    JobInfo(jobArn, deviceArn, deviceName, deviceOS, jobStatus, jobResult)
                }
            }
        }
    }

    /**
     * Generates the YAML spec for one shard, writes it under the project root as
     * "<slug>-spec.yml", and uploads it as INSTRUMENTATION_TEST_SPEC, returning the spec's ARN.
     */
    fun createTestSpecForShard(project: Project,
                               config: TestRunDefinition,
                               shard: TestShard,
                               projectArn: String,
                               logWithStyle: (String, PrintLnStyle) -> (Unit)): String {
        val testSpecText = TestSpecGenerator.generateTestSpec(config, shard)

        val specFile = File(project.rootDir, "${shard.slug}-spec.yml")
        if (!specFile.exists()) {
            specFile.createNewFile()
        }

        // Replaces any earlier contents, so rerunning the same shard reuses and overwrites its
        // file.
        specFile.writeText(testSpecText)
        return uploadResource(project,
                              specFile,
                              "INSTRUMENTATION_TEST_SPEC",
                              projectArn,
                              logWithStyle = logWithStyle)

    }

    /**
     * Schedules one instrumentation run and returns its ARN, which feeds queryTestRunState,
     * listJobsForTestRun and stopScheduledTestRun.
     */
    fun scheduleTestRun(project: Project,
                        testRunName: String,
                        projectArn: String,
                        deviceListArn: String,
                        apkArn: String,
                        testApkArn: String,
                        auxiliaryAppsArns: List<String>,
                        externalDataArn: String?,
                        testSpecArn: String,
                        timeoutMinutes: Int,
                        billingMethod: String,
                        logWithStyle: (String, PrintLnStyle) -> (Unit)): String {
        // AWS CLI wants aux apps as a comma separated list
        var allAuxApps = ""
        if (auxiliaryAppsArns.isNotEmpty()) {
            // The trailing comma lets this fragment be prefixed straight onto the rest of the
            // configuration string; for ["a","b"] it yields "auxiliaryApps=a,b,". An empty list
            // leaves it out.
            allAuxApps = "auxiliaryApps=${auxiliaryAppsArns.joinToString(",")},"
        }

        var externalData = ""
        if (externalDataArn != null) {
            // The same trailing-comma form; a null ARN omits extra data entirely.
            externalData = "extraDataPackageArn=${externalDataArn},"
        }

        val scheduleTestRunResult = runCommand(
                project,
                "aws", "devicefarm", "schedule-run",
                "--region", REGION,
                "--name", testRunName,
                "--project-arn", projectArn,
                "--device-pool-arn", deviceListArn,
                "--app-arn", apkArn,
                "--configuration", "${externalData}${allAuxApps}locale=en_AU,location={latitude=-37.846169,longitude=144.979549},radios={wifi=true,nfc=false},billingMethod=$billingMethod",
                "--execution-configuration", "jobTimeoutMinutes=$timeoutMinutes",
                "--test", "type=INSTRUMENTATION,testPackageArn=$testApkArn,testSpecArn=$testSpecArn",
                "--output", "text",
                "--query", "*.arn"
        )

        // With "*.arn" the output is just the run ARN, so the prefix check doubles as the success
        // test.
        if (!scheduleTestRunResult.stdOutput.startsWith(DEVICE_FARM_ARN_PREFIX)) {
            logWithStyle(scheduleTestRunResult.errorOutput, PrintLnStyle.Error)
            throw RuntimeException("Unable to schedule test run")
        } else {
            return scheduleTestRunResult.stdOutput.trim()
        }
    }

    /**
     * Fire-and-forget: the command result is neither checked nor logged, so a failed stop is
     * silent.
     */
    fun stopScheduledTestRun(project: Project,
                             testRunArn: String) {
        runCommand(
                project,
                "aws", "devicefarm", "stop-run",
                "--arn", testRunArn,
                "--region", REGION
        )
    }

    /**
     * Reads the run's total jobs, completed jobs, device minutes and status from a single get-run
     * call.
     */
    fun queryTestRunState(project: Project, testRunArn: String, logWithStyle: (String, PrintLnStyle) -> (Unit)): TestRunState {
        val testRunStateResult = runCommand(
                project,
                "aws", "devicefarm", "get-run",
                "--arn", testRunArn,
                "--region", REGION,
                "--output", "text",
                "--query", "*.{ALL:totalJobs, DONE:completedJobs, MINS:deviceMinutes.total, STATUS:status}"
        )

        if (!testRunStateResult.didSucceed) {
            logWithStyle(testRunStateResult.errorOutput, PrintLnStyle.Error)
            throw RuntimeException("Unable to check test run status")
        } else {
            // Columns are read as 0 total, 1 completed, 2 minutes, 3 status. Non-numeric job
            // counts throw NumberFormatException.
            val testRunStatus = testRunStateResult.stdOutput.split("\t")[3].trim()
            val jobsCount = testRunStateResult.stdOutput.split("\t")[0].trim().toInt()
            val completedJobsCount = testRunStateResult.stdOutput.split("\t")[1].trim().toInt()
            // Minutes fall back to 0.0 when the column doesn't parse as a float.
            val deviceMinutesUsed = testRunStateResult.stdOutput.split("\t")[2].trim().toFloatOrNull() ?: 0.0f
            return TestRunState(testRunStatus, jobsCount, completedJobsCount, deviceMinutesUsed)
        }
    }

    /**
     * Finds the job's TESTSPEC_OUTPUT file artifact and saves it to outputLocation with curl.
     */
    fun downloadInstrumentationLog(project: Project,
                                   jobArn: String,
                                   outputLocation: File,
                                   logWithStyle: (String, PrintLnStyle) -> (Unit)) {
        val getUrlResult = runCommand(project,
                "aws", "devicefarm", "list-artifacts",
                "--arn", jobArn,
                "--region", REGION,
                "--type", "FILE",
                "--no-paginate",
                "--output", "text",
                "--query", "artifacts[?type==`TESTSPEC_OUTPUT`].{URL: url}")

        if (!getUrlResult.didSucceed) {
            logWithStyle(getUrlResult.errorOutput, PrintLnStyle.Error)
            throw RuntimeException("Unable to get instrumentation log for ${outputLocation.name}")
        } else {
            // If no artifact matches, the URL is empty and the curl below fails, so the method
            // throws.
            val instrumentationLogUrl = getUrlResult.stdOutput.trim()

            // --fail gives HTTP error responses a non-zero exit, which makes didSucceed false
            // instead of saving an error page as the log.
            val downloadResult = runCommand(
                    project,
                    "curl", "--fail", "-s", "-o", outputLocation.absolutePath, instrumentationLogUrl
            )

            if (!downloadResult.didSucceed) {
                logWithStyle(downloadResult.errorOutput, PrintLnStyle.Error)
                throw RuntimeException("Unable to download instrumentation log for ${outputLocation.name}")
            }
        }
    }

    /**
     * Holds one parsed screenshot row for the download loop.
     */
    private data class AwsScreenshot(val name: String, val ext: String, val url: String)

    /**
     * Downloads every screenshot artifact of a job into the outputLocation directory and returns
     * how many were listed.
     */
    fun downloadScreenshots(project: Project,
                            jobArn: String,
                            outputLocation: File,
                            deviceName: String,
                            logWithStyle: (String, PrintLnStyle) -> (Unit)): Int {
        /**
         * Turns spaces and underscores into hyphens, then strips other characters outside letters,
         * digits, dot, underscore and hyphen. "Pixel 7 (API_33)" becomes "Pixel-7-API-33", so the
         * "_" in each file name only separates the device from the screenshot name.
         */
        val deviceNameForFile = """[^A-Za-z0-9._-]""".toRegex()
                .replace(deviceName.replace(" ", "-").replace("_", "-"), "")

        val getScreenshotsResult = runCommand(
                project,
                "aws", "devicefarm", "list-artifacts",
                "--arn", jobArn,
                "--region", REGION,
                "--type", "SCREENSHOT",
                "--no-paginate",
                "--output", "text",
                "--query", "artifacts[*].{EXT: extension, NAME: name, URL: url}"
        )

        if (!getScreenshotsResult.didSucceed) {
            logWithStyle(getScreenshotsResult.errorOutput, PrintLnStyle.Error)
            throw RuntimeException("Unable to get screenshots for ${outputLocation.name}")
        } else {
            val screenshots = getScreenshotsResult.stdOutput.split("\n").mapNotNull { screenshot ->
                if (screenshot.isBlank()) {
                    null
                } else {
                    // Columns follow the query's key order, EXT, NAME, URL, so the name is read
                    // from index 1 and the extension from index 0.
                    val screenshotName = screenshot.split("\t")[1].trim()
                    val screenshotExtension = screenshot.split("\t")[0].trim()
                    val screenshotUrl = screenshot.split("\t")[2].trim()
                    AwsScreenshot(screenshotName, screenshotExtension, screenshotUrl)
                }
            }

            // Downloads run one after another; the first failure throws, and files already saved
            // stay on disk.
            screenshots.forEach { screenshot ->
                val downloadResult = runCommand(
                        project,
                        "curl", "--fail", "-s", "-o",
                        Paths.get(
                                outputLocation.absolutePath,
                                "${deviceNameForFile}_${screenshot.name}.${screenshot.ext}"
                        ),
                        screenshot.url
                )

                if (!downloadResult.didSucceed) {
                    logWithStyle(downloadResult.errorOutput, PrintLnStyle.Error)
                    throw RuntimeException("Unable to download screenshot ${deviceNameForFile}_${screenshot.name}.${screenshot.ext}")
                }
            }

            // Reached only if every listed screenshot downloaded, so this equals the number of
            // files written.
            return screenshots.size
        }
    }

    /**
     * Run status and progress parsed by queryTestRunState; deviceMinutes is 0 when the CLI gives
     * no parseable total.
     */
    data class TestRunState(val status: String,
                            val totalJobs: Int,
                            val completedJobs: Int,
                            val deviceMinutes: Float)

    /**
     * One job of a run as parsed by listJobsForTestRun; deviceName comes from the job's name field
     * and jobArn is used for artifact downloads.
     */
    data class JobInfo(val jobArn : String,
                       val deviceArn: String,
                       val deviceName: String,
                       val deviceOS: String,
                       val status: String,
                       val result: String)
}
