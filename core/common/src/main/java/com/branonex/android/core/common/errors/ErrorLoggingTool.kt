package com.branonex.android.core.common.errors

/**
 * A tool that the [ExceptionHandler] logs handled exceptions to, e.g. a crash reporting service.
 */
interface ErrorLoggingTool {
    fun logInfo(message: String, detailedMessage: String)

    /**
     * handle reports through logWarning, and handleFatal through logError.
     */
    fun logWarning(throwable: Throwable, detailedMessage: String)

    fun logError(throwable: Throwable, detailedMessage: String)
}
