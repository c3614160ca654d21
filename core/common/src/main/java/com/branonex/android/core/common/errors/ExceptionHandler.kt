package com.branonex.android.core.common.errors

/**
 * The ExceptionHandler is used to handle different types of [Throwable].
 * We are able to pass additional information to the handled exceptions.
 * There are generic handlers for all throwables and also [fatal] (Error type) exceptions.
 *
 * It is a singleton which delegates the handling to a single [ErrorLoggingTool].
 *
 */
object ExceptionHandler {

    /**
     * The optional tool that handled exceptions are logged to
     */
    private var errorLoggingTool: ErrorLoggingTool? = null

    /**
     * Whether fatal exceptions are rethrown after being logged; defaults to false.
     */
    var shouldRethrowFatalExceptions: Boolean = false

    /**
     * Add the error logging tool to be used by this handler
     */
    fun addErrorTrackingTool(errorTool: ErrorLoggingTool) {
        // Replaces any earlier tool, so only the last one added receives logs.
        this.errorLoggingTool = errorTool
    }

    /**
     * Does nothing until a tool has been added.
     */
    fun info(message: String, detailedMessage: String = "") {
        this.errorLoggingTool?.logInfo(message, detailedMessage)
    }

    /**
     * Handle a [Throwable] throwable type
     *
     * @param throwable is [Throwable]. This can be type [Throwable] or any other Throwable
     * @param detailedMessage is [String] an additional string that is logged with the throwable
     */
    fun handle(throwable: Throwable, detailedMessage: String = "") {
        // A DomainException with a blank message falls back to its errorReason text, so the log
        // still records why it failed. Any non-blank message is used as given.
        if (detailedMessage.isBlank() && throwable is DomainException) { //if no message and is Domain Exception, then get error reason.
            errorLoggingTool?.logWarning(throwable, throwable.errorReason.toString())
        } else {
            errorLoggingTool?.logWarning(throwable, detailedMessage)
        }
    }

    /**
     * Handle fatal [Throwable] type (i.e. Error class)
     * @param throwable is [Throwable]. This can be type [Throwable] or any other Throwable
     * @param detailedMessage is [String]. an additional string that is logged with the throwable
     */
    fun handleFatal(throwable: Throwable, detailedMessage: String = "") {
        errorLoggingTool?.logError(throwable, detailedMessage)
        // The error is logged before it is rethrown, so it is recorded even when it then ends the
        // caller. The rethrow still happens when no tool has been added.
        if (shouldRethrowFatalExceptions) throw throwable
    }

}
