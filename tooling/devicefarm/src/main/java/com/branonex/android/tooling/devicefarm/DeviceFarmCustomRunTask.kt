/*
 * Runs an instrumented Android test run on AWS Device Farm split into shards. It resolves the
 * device list and uploads the app, test and extra APKs plus optional external data once, then runs
 * every shard on its own thread. Each shard uploads its test spec, schedules a run, polls it to
 * completion and retries it through TestResultAnalyser, while a separate thread redraws a status
 * block in the terminal. Shards share a ShardedRunResults that collects their statuses and logs.
 * After the pool finishes, runTests replays each shard's logs in turn and throws if any shard's
 * status lacks the pass text.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestRunDefinition
import com.branonex.android.tooling.devicefarm.runner.TestShard
import com.branonex.android.tooling.gradle.utils.PrintLnStyle
import com.branonex.android.tooling.gradle.utils.printlnWithStyle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.gradle.api.Project

class DeviceFarmCustomRunTask(val project: Project) {

    companion object {
        /**
         * Upper bound both for waiting on the shard pool and for how long the progress printer
         * keeps redrawing.
         */
        private const val MAX_TASK_LENGTH_HOURS = 6L
        private const val PROJECT_ARN =
            "arn:aws:devicefarm:us-west-2:000000000000:project:00000000-0000-0000-0000-000000000000"

        private const val PROJECT_ID = "00000000-0000-0000-0000-000000000000"
        private const val DEFAULT_BILLING_METHOD = "UNMETERED"
        /**
         * Extra attempts per shard after the first, so a shard can run at most four times.
         */
        private const val MAX_SHARD_RETRIES = 3
    }

    fun runTests(config: TestRunDefinition) {
        // Main logger for the run; per-shard log lines stored in the results are later replayed
        // through it as well.
        val logWithStyle: (String, PrintLnStyle) -> Unit = { message, style ->
            // Terminal escape sequences are passed through printf so they get interpreted
            if (message.contains("\\033]")) {
                project.exec(PrintWithEscapes(message))
            } else {
                printlnWithStyle(message, style)
            }
        }

        val log = LogWithDefaultStyle(logWithStyle)
        log("Starting test run")
        log("--- Test setup")

        val deviceList =
            Aws.retrieveDeviceListArn(
                project,
                config.deviceList,
                PROJECT_ARN,
                logWithStyle
            )
        log("Running on devicelist ${config.deviceList} ($deviceList)")
        log("Uploading artificats...")

        val uploadedApk = Aws.uploadResource(
            project,
            config.appApk(),
            "ANDROID_APP",
            PROJECT_ARN,
            logWithStyle
        )

        val testApkArns = mutableListOf<String>()
        // Mapping to a set means a test APK shared by several tests is uploaded only once; the set
        // keeps first-seen order, so the first test's APK ends up at the head of the list.
        config.tests().map { it.testApk() }.toSet().forEach { testApk ->
            testApkArns.add(
                Aws.uploadResource(
                    project,
                    testApk,
                    "INSTRUMENTATION_TEST_PACKAGE",
                    PROJECT_ARN,
                    logWithStyle
                )
            )
        }
        // Additional APKs are uploaded as apps but appended to the same list, so they are sent as
        // auxiliary packages; with no tests, the first of these would become the primary test
        // package.
        config.additionalApks().toSet().forEach { testApk ->
            testApkArns.add(Aws.uploadResource(project, testApk, "ANDROID_APP", PROJECT_ARN, logWithStyle))
        }

        val uploadedExternalData = config.externalData()?.let {
            Aws.uploadResource(
                project,
                it,
                "EXTERNAL_DATA",
                PROJECT_ARN,
                logWithStyle
            )
        }
        // The first uploaded test APK is the primary test package, the rest are passed as auxiliary packages
        val uploadedTestApk = testApkArns.first()
        // Removing the head leaves only the auxiliary packages; first() above throws if neither
        // tests nor additional APKs were given.
        testApkArns.removeFirst()
        val additionalApkArns = testApkArns.toList()

        log("Setup complete, starting ${config.shards.size} shards")
        log("")
        log("")
        log("+++ Shard progress summary")

        val result = runTestShards(
            config,
            uploadedApk,
            uploadedTestApk,
            additionalApkArns,
            uploadedExternalData,
            deviceList
        )

        var failure = false

        // Runs once the pool has terminated or its wait has timed out; each shard's collected log
        // lines are printed as one block, so output from different shards does not interleave.
        result.shards.forEach { shard ->
            log("--- Results for ${shard.name}")
            result.getShardLogs(shard).forEach { logs -> logWithStyle(logs.first, logs.second) }
            log("")
            log("")

            // A shard counts as failed unless its final status text contains this phrase, which
            // also covers shards still unfinished when the wait timed out.
            if (!result.getShardStatus(shard).contains("ALL TESTS PASSED")) {
                failure = true
            }
        }

        log("+++ Exit")

        if (failure) {
            // Thrown only after every shard's results were printed, so one failing shard still
            // lets all other shards' output appear.
            throw RuntimeException("Test run failed")
        }
    }

    private fun runTestShards(
        config: TestRunDefinition,
        uploadedApk: String,
        uploadedTestApk: String,
        additionalApkArns: List<String>,
        uploadedExternalData: String?,
        deviceList: String
    ): ShardedRunResults {
        // One thread per shard plus one for the progress printer, so every task starts at once and
        // none queues behind a long-running shard.
        val pool: ExecutorService = Executors.newFixedThreadPool(config.shards.size + 1)

        val result = ShardedRunResults(config.shards)
        config.shards.forEach { shard: TestShard ->
            pool.submit {
                runTestShard(
                    config,
                    uploadedApk,
                    uploadedTestApk,
                    additionalApkArns,
                    uploadedExternalData,
                    deviceList,
                    shard,
                    result
                )
            }
        }

        pool.submit {
            printRunningProgressUpdateForShards(result)
        }

        // shutdown accepts no new tasks but lets submitted ones finish; awaitTermination then
        // blocks up to six hours, and the result is returned whether or not every shard finished.
        pool.shutdown()
        pool.awaitTermination(MAX_TASK_LENGTH_HOURS, TimeUnit.HOURS)

        return result
    }

    private fun runTestShard(
        config: TestRunDefinition,
        uploadedApk: String,
        uploadedTestApk: String,
        additionalApkArns: List<String>,
        uploadedExternalData: String?,
        deviceList: String,
        shard: TestShard,
        result: ShardedRunResults
    ) {
        // Both loggers are bound to this shard's entry in the shared results.
        val log = ShardLog(result, shard)
        val logWithStyle = ShardLogWithStyle(result, shard)
        try {
            val shardTestReport = mutableListOf<String>()
            val addToTestReport = AddToTestReport(shardTestReport)

            result.updateShardStatus(shard, "Uploading test spec")
            val uploadedTestSpec =
                Aws.createTestSpecForShard(
                    project,
                    config,
                    shard,
                    PROJECT_ARN,
                    logWithStyle
                )

            // Counts retries, not runs: 0 on the first attempt; it also labels status and log
            // lines with "Retry n: ".
            var retriesCount = 0
            var scheduleAndWaitForRunResult = scheduleAndWaitForTestRun(
                config,
                uploadedApk,
                uploadedTestApk,
                additionalApkArns,
                uploadedExternalData,
                deviceList,
                uploadedTestSpec,
                shard,
                result,
                retriesCount
            )

            var retryDecision = TestResultAnalyser.processResults(
                project,
                scheduleAndWaitForRunResult.shardArn,
                scheduleAndWaitForRunResult.didHitSchedulingTimeout,
                shard,
                log,
                logWithStyle,
                addToTestReport
            )

            // Loops while the analyser asks for a retry and fewer than three retries were used;
            // e.g. Retry on all four attempts ends with retriesCount 3 and retryDecision still
            // Retry, which is then treated as not succeeded.
            while (retryDecision == TestResultAnalyser.ShardResult.Retry && retriesCount < MAX_SHARD_RETRIES) {
                retriesCount++
                shardTestReport.clear()
                log("")
                log("")

                scheduleAndWaitForRunResult = scheduleAndWaitForTestRun(
                    config,
                    uploadedApk,
                    uploadedTestApk,
                    additionalApkArns,
                    uploadedExternalData,
                    deviceList,
                    uploadedTestSpec,
                    shard,
                    result,
                    retriesCount
                )

                retryDecision = TestResultAnalyser.processResults(
                    project,
                    scheduleAndWaitForRunResult.shardArn,
                    scheduleAndWaitForRunResult.didHitSchedulingTimeout,
                    shard,
                    log,
                    logWithStyle,
                    addToTestReport
                )
            }

            result.updateShardStatus(shard, "Downloading screenshots")
            // Screenshots come from the last attempt's run only, since shardArn is replaced on
            // each retry.
            ScreenshotAnalyser.downloadScreenshots(
                project,
                scheduleAndWaitForRunResult.shardArn,
                shard,
                logWithStyle
            )

            // Emitted only when the final decision is not Succeeded, including when retries ran
            // out.
            if (retryDecision != TestResultAnalyser.ShardResult.Succeeded) {
                log("^^^ +++")
            }
            log("--- ${shard.name} TestReport")
            shardTestReport.forEach { line ->
                logWithStyle(
                    line,
                    PrintLnStyle.Note
                )
            }

            if (retriesCount > 0) {
                // Pipe-delimited result line in the same shape as the EXCEPTION line below,
                // reporting how many retries were used.
                log("TestResultLogStart|NA|Shard retried $retriesCount times|RETRIED|TestResultLogEnd")
            }
            log("")
            log("")
            result.markShardDone(shard, retryDecision == TestResultAnalyser.ShardResult.Succeeded)
        } catch (t: Throwable) {
            result.addShardLog(shard, "Exception occurred during test run: ${t.message}", PrintLnStyle.Error)
            log("--- ${shard.name} TestReport")
            log("TestResultLogStart|NA|${t.message}|EXCEPTION|TestResultLogEnd")
            log("")
            log("")
            result.markShardDone(shard, false)
        }
    }

    private fun scheduleAndWaitForTestRun(
        config: TestRunDefinition,
        uploadedApk: String,
        uploadedTestApk: String,
        additionalApkArns: List<String>,
        uploadedExternalData: String?,
        deviceList: String,
        uploadedTestSpec: String,
        shard: TestShard,
        result: ShardedRunResults,
        retryNum: Int
    ): ShardRunResult {

        val logWithStyle = ShardLogWithStyle(result, shard)
        // Empty on the first attempt; for example "Retry 2: " on the second retry.
        val retryLabel = if (retryNum > 0) "Retry $retryNum: " else ""
        val format = FormatRunLink

        val arn =
            Aws.scheduleTestRun(
                project,
                "${config.runName} ${shard.name}",
                PROJECT_ARN,
                deviceList,
                uploadedApk,
                uploadedTestApk,
                additionalApkArns,
                uploadedExternalData,
                uploadedTestSpec,
                config.maxTimeToRunMinutes,
                DEFAULT_BILLING_METHOD,
                logWithStyle
            )

        // The run id is the last "/"-separated segment of the run ARN returned by scheduling.
        val url =
            "https://us-west-2.console.aws.amazon.com/devicefarm/home?region=us-west-2#/projects/$PROJECT_ID/runs/${arn.split(
                "/"
            ).last()}"
        val testRunScheduled = System.currentTimeMillis()
        var testRunStarting: Long? = null
        result.updateShardStatus(shard, "${retryLabel}Scheduling tests (${printTimeSince(testRunScheduled)}) ${format(url)}")
        result.addShardLog(shard, "${retryLabel}Run link - ${format(url)}")
        result.addShardLog(shard, "${retryLabel}Run arn - $arn")

        var testRunState: Aws.TestRunState? = null

        var didHitSchedulingTimeout = false

        // State starts null, so the first pass skips both status checks and only queries; the loop
        // then polls about once a second until the run reports COMPLETED, which is also the only
        // way out after a scheduling timeout.
        while (testRunState?.status != "COMPLETED") {
            if (testRunState?.status == "SCHEDULING") {
                val maxAllowedSchedulingTime = config.maxTimeToScheduleMinutes
                // timeInMinutesSince truncates to whole minutes, so with a limit of 10 the stop is
                // requested only once 11 full minutes have passed; with no limit the run may stay
                // in SCHEDULING indefinitely.
                if (maxAllowedSchedulingTime != null &&
                    timeInMinutesSince(testRunScheduled) > maxAllowedSchedulingTime
                ) {
                    didHitSchedulingTimeout = true
                    Aws.stopScheduledTestRun(project, arn)
                    result.updateShardStatus(
                        shard,
                        "Stopping tests " +
                                "${printTimeSince(testRunScheduled)} ${format(url)}"
                    )
                } else {
                    result.updateShardStatus(
                        shard,
                        "Scheduling tests (${printTimeSince(testRunScheduled)}) ${format(url)}"
                    )
                }
            }

            if (testRunState?.status == "RUNNING") {
                // The first RUNNING poll records the start time, so the run phase is timed
                // separately from scheduling.
                if (testRunStarting == null) {
                    testRunStarting = System.currentTimeMillis()
                    result.addShardLog(shard, "${retryLabel}Scheduling completed in ${printTimeSince(testRunScheduled)}")
                }
                result.updateShardStatus(shard, "${retryLabel}Running tests (${printTimeSince(testRunStarting)}) ${format(url)}")
            }

            // Query failures are logged and retried with backoff; one that persists fails the shard
            testRunState = retryWithBackoff(3) { Aws.queryTestRunState(project, arn, logWithStyle) }
            Thread.sleep(1000)
        }

        result.addShardLog(shard, "${retryLabel}Running completed in ${testRunStarting?.let { printTimeSince(it) }}")
        return ShardRunResult(arn, didHitSchedulingTimeout)
    }

    /**
     * Integer division truncates, e.g. 179999 ms elapsed yields 2.
     */
    private fun timeInMinutesSince(since: Long) = (System.currentTimeMillis() - since) / 60 / 1000

    /**
     * Formats elapsed time as minutes plus zero-padded seconds, e.g. 125000 ms gives 2 minutes and
     * 5 seconds, "2m05s"; minutes are not wrapped into hours.
     */
    private fun printTimeSince(since: Long): String {
        val now = System.currentTimeMillis()
        val minutes = (now - since) / 60 / 1000
        val seconds = (now - since - minutes * 60 * 1000) / 1000
        return "${minutes}m${seconds.toString().padStart(2, '0')}s"
    }

    private fun printRunningProgressUpdateForShards(result: ShardedRunResults) {
        val timestampStartedAt = System.currentTimeMillis()
        val maxTaskTimeAllottedMillis = MAX_TASK_LENGTH_HOURS * 60 * 60 * 1000

        val printShardDetails = PrintShardDetails(result, this)

        // Erases one line per shard, so the redraw overwrites the block in place only if
        // printShardDetails prints exactly one line per shard.
        val clearShardDetails = {
            project.exec {
                // Move the cursor up one line and clear it, once per shard
                it.commandLine(
                    "printf",
                    "\\033[A\\33[2K".repeat(result.shards.size)
                )
            }
            Thread.sleep(50)
        }

        println("") //Ensures that anything on the previous line doesn't overlap with the run progress output
        printShardDetails()
        // Redraws every ten seconds until all shards are done or six hours have passed, the same
        // limit as the pool wait.
        while (!result.isDone() && (System.currentTimeMillis() - timestampStartedAt) < maxTaskTimeAllottedMillis) {
            clearShardDetails()
            printShardDetails()

            Thread.sleep(10 * 1000)
        }

        // A final redraw after the loop shows the end state of every shard.
        clearShardDetails()
        printShardDetails()
        println("")
    }
}
