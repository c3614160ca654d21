/*
 * Uses the core library from a main function. A console ErrorLoggingTool is registered first, and
 * domainContext turns a failing parse into a DomainException that is then logged. A date is
 * formatted before and after adding durations. Last, a repository is refreshed only while its data
 * is older than a day.
 */
package com.branonex.android.core.example

import com.branonex.android.core.common.errors.DomainException
import com.branonex.android.core.common.errors.ErrorLoggingTool
import com.branonex.android.core.common.errors.ExceptionHandler
import com.branonex.android.core.common.threading.domainContext
import com.branonex.android.core.common.time.DAYS
import com.branonex.android.core.common.time.HOURS
import com.branonex.android.core.common.time.SeekDateTime
import com.branonex.android.core.common.time.SeekDateTimeFormat
import com.branonex.android.core.domain.models.TimestampedData
import com.branonex.android.core.domain.repository.Repository
import com.branonex.android.core.domain.repository.refreshIfOlderThan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/** A repository of the latest greeting, stamped with the time it was fetched. */
class GreetingRepository : Repository<String> {
    /**
     * The data starts two days old, so the first one-day check refreshes it.
     */
    private val greeting = MutableStateFlow(TimestampedData("Hello", SeekDateTime.now() - 2.DAYS))

    override fun getWithTimestamp() = greeting

    override fun refresh() {
        println("Refreshing the greeting")
        greeting.value = TimestampedData("Hello again", SeekDateTime.now())
    }
}

fun main() = runBlocking {
    ExceptionHandler.addErrorTrackingTool(object : ErrorLoggingTool {
        override fun logInfo(message: String, detailedMessage: String) = println("INFO $message $detailedMessage")
        override fun logWarning(throwable: Throwable, detailedMessage: String) = println("WARNING $throwable $detailedMessage")
        override fun logError(throwable: Throwable, detailedMessage: String) = println("ERROR $throwable $detailedMessage")
    })
    ExceptionHandler.info("Core example started")

    try {
        // toInt throws NumberFormatException, which domainContext gives back as a DomainException
        // with an Errored reason.
        domainContext { "not a number".toInt() }
    } catch (exception: DomainException) {
        println("domainContext failed with the reason ${exception.errorReason}")
        // handle logs it as a warning through the console tool.
        ExceptionHandler.handle(exception)
    }

    val launch = SeekDateTime(2024, 3, 5, 10, 15, 30, 0)
    // No zone or locale is given, so the formatter uses its defaults.
    val format = SeekDateTimeFormat("EEE d MMM yyyy HH:mm")
    println("Launch: ${launch.withFormat(format)}, two days and three hours later: ${(launch + 2.DAYS + 3.HOURS).withFormat(format)}")

    val repository = GreetingRepository()
    println("Latest greeting: ${repository.getLatest()}")
    repository.refreshIfOlderThan(1.DAYS)
    println("Latest greeting: ${repository.getLatest()}")
    // The data is fresh by now, so nothing refreshes and 'Refreshing the greeting' prints only
    // once.
    repository.refreshIfOlderThan(1.DAYS)
}
