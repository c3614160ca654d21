/*
 * Builds the Device Farm test spec YAML for one shard of a test run as plain text. A fixed prefix
 * opens an anchored test-commands list. One instrumentation command is appended for each test in
 * the run definition. A fixed postfix closes that list with a failure check and adds the install,
 * pre-test, test, post-test and artifacts sections, inserting the application id into the
 * permission grants. The test phase refers back to the anchored list by alias, so the commands are
 * written only once.
 */
package com.branonex.android.tooling.devicefarm

import com.branonex.android.tooling.devicefarm.runner.TestRunDefinition
import com.branonex.android.tooling.devicefarm.runner.TestShard

object TestSpecGenerator {

    /**
     * trimMargin cuts each line up to its bar, so the YAML starts at column zero. The final bar
     * line is not blank and becomes an empty line, leaving a trailing newline, so the first
     * appended command starts on its own line.
     */
    private val specBasePrefix =
        """
            |version: 0.1
            |
            |test-commands: &test-commands
            |    - echo "Start EXAMPLECO INSTRUMENTATION TEST"
            |""".trimMargin()

    /**
     * Automatic test specification generator, this will return test spec for the supplied test and shard
     */
    fun generateTestSpec(config: TestRunDefinition, shard: TestShard): String {
        // Declared var because the postfix is added after the builder finishes.
        var yml = buildString {
            append(specBasePrefix)
            config.tests().forEach {
                // Runs am instrument through the test-services shell executor, with the
                // orchestrator as the instrumentation and the test app as its target.
                // additionalParams is joined straight after the package value with no space
                // between them. The escaped dollars stay literal so the device shell expands them.
                // Output, including stderr, is appended to instrument.log, which the postfix then
                // scans.
                val command =
                    "adb -s \$DEVICEFARM_DEVICE_UDID shell CLASSPATH=\$(adb shell pm path androidx.test.services) app_process / " +
                            "androidx.test.services.shellexecutor.ShellMain am instrument -r -w ${shard.params} " +
                            "-e clearPackageData true --no-window-animation " +
                            "-e package ${it.packagesUnderTest}${it.additionalParams ?: ""} " +
                            "-e targetInstrumentation ${it.testApplicationId}/${it.testRunnerClass} " +
                            "androidx.test.orchestrator/androidx.test.orchestrator.AndroidTestOrchestrator " +
                            "2>&1 | tee -a \$DEVICEFARM_LOG_DIR/instrument.log"

                // The four-space indent keeps each entry inside the anchored list, and appendLine
                // ends it with a newline for the next item.
                appendLine(
                    "    - $command"
                )
            }
        }
        // The postfix begins with a four-space list item, continuing the same test-commands list.
        yml += getSpecBasePostfix(config.applicationId)
        return yml
    }

    /**
     * A raw string with no trimming, so its indentation is written exactly as shown. Up to phases
     * it continues the test-commands list: the folded block runs false when instrument.log has at
     * least one line of FAILURES followed by any three characters, which fails the test command.
     * The ${'$'} form emits a literal dollar for the shell, while $applicationId is filled in by
     * Kotlin.
     */
    private fun getSpecBasePostfix(applicationId: String) = """    - echo "End EXAMPLECO INSTRUMENTATION TEST"

    # The below command is used to detect if any of the instrumentation tests have failed and therefore is used in marking the tests result as PASSED/FAILED
    - >-
        if [ ${'$'}(cat ${'$'}DEVICEFARM_LOG_DIR/instrument.log |egrep "^FAILURES...${'$'}"|wc -l) -ge 1 ];
        then
            false;
        fi;

# Phases are collection of commands that get executed on Device Farm.
phases:
    # The install phase includes commands that install dependencies that your tests use.
    # Default dependencies for testing frameworks supported on Device Farm are already installed.
    install:
        commands:
            - # These commands download and install the required packages for orchestrator
            - curl -L "https://maven.google.com/androidx/test/orchestrator/1.4.1/orchestrator-1.4.1.apk" -o orchestrator.apk
            - adb -s ${'$'}DEVICEFARM_DEVICE_UDID install -r orchestrator.apk
            - curl -L "https://maven.google.com/androidx/test/services/test-services/1.4.1/test-services-1.4.1.apk" -o test-services.apk
            - adb -s ${'$'}DEVICEFARM_DEVICE_UDID install -r test-services.apk

    # The pre-test phase includes commands that setup your test environment.
    pre_test:
        commands:
            # Restore phone defaults for font scale and keep activities
            - adb shell settings put system font_scale 1.0
            - adb shell settings put global always_finish_activities 0
            # Set the storage permission to hopefully work around a previous devicefarm customer leaving device in a non-standard state (case ID: 7016139171)
            - adb shell pm grant $applicationId android.permission.WRITE_EXTERNAL_STORAGE
            - adb shell pm grant $applicationId android.permission.READ_EXTERNAL_STORAGE
            # set permission to avoid `unable to grant permissions for android.permission.SYSTEM_ALERT_WINDOW` error
            - adb shell pm grant $applicationId android.permission.SYSTEM_ALERT_WINDOW
            # Close any system dialogs and hide the soft navigation bar
            - adb shell am broadcast -a android.intent.action.CLOSE_SYSTEM_DIALOGS
            - adb shell settings put global policy_control immersive.navigation=*
            # Dismiss/disable Chrome welcome screen
            - adb shell am set-debug-app --persistent com.android.chrome
            - adb shell 'echo "chrome --disable-fre --no-default-browser-check --no-first-run" > /data/local/tmp/chrome-command-line'
            # Remove black bar frame from devices (case ID: 7294662241)
            - adb shell wm overscan reset
            # Prevent “harmful app detected” prompt (case ID: 9900220081)
            - adb shell settings get global package_verifier_user_consent    # Gets current package verification status
            - adb shell settings put global package_verifier_user_consent -1 # disables package verification
            - adb shell settings get global package_verifier_user_consent    # Gets current package verification status
            - echo "Instrumentations found"
            - adb shell pm list instrumentation

    # The test phase includes commands that run your test suite execution.
    test:
        commands: *test-commands

    # The post test phase includes are commands that are run after your tests are executed.
    post_test:
        commands:
            # Unhide the soft navigation bar
            - adb shell settings put global policy_control null*
            # Reset the Chrome welcome screen disable
            - adb shell am clear-debug-app

# The artifacts phase lets you specify the location where your tests logs, device logs will be stored.
# And also let you specify the location of your test logs and artifacts which you want to be collected by Device Farm.
# These logs and artifacts will be available through ListArtifacts API in Device Farm.
artifacts:
    # By default, Device Farm will collect your artifacts from following directories
    - ${'$'}DEVICEFARM_LOG_DIR
"""
}
