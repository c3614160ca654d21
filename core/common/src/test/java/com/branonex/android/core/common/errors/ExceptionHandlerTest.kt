/*
 * ExceptionHandler sends info to logInfo, handle to logWarning and handleFatal to logError of the
 * registered tool. handleFatal rethrows only when shouldRethrowFatalExceptions is set.
 */
package com.branonex.android.core.common.errors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test

class ExceptionHandlerTest {

    /**
     * JUnit makes a new instance for each test, so each test's tool writes to that test's own
     * list.
     */
    private val logged = mutableListOf<String>()

    private val tool = object : ErrorLoggingTool {
        override fun logInfo(message: String, detailedMessage: String) {
            logged += "info $message $detailedMessage"
        }

        override fun logWarning(throwable: Throwable, detailedMessage: String) {
            logged += "warning ${throwable.message} $detailedMessage"
        }

        override fun logError(throwable: Throwable, detailedMessage: String) {
            logged += "error ${throwable.message} $detailedMessage"
        }
    }

    @Before
    fun setUp() {
        ExceptionHandler.addErrorTrackingTool(tool)
        // ExceptionHandler is a shared object, so this is reset before every test; the last test
        // turns it back on.
        ExceptionHandler.shouldRethrowFatalExceptions = false
    }

    @Test
    fun `info, handle and handleFatal reach the registered tool`() {
        ExceptionHandler.info("hello", "details")
        ExceptionHandler.handle(IllegalStateException("bad"), "while loading")
        ExceptionHandler.handleFatal(OutOfMemoryError("oom"), "fatal")

        assertEquals(listOf("info hello details", "warning bad while loading", "error oom fatal"), logged)
    }

    @Test
    fun `a DomainException without a detailed message is logged with its reason`() {
        ExceptionHandler.handle(DomainException(ErrorReason.NoNetwork, "offline"))
        ExceptionHandler.handle(DomainException(ErrorReason.NoNetwork, "offline"), "given")

        // With no detailed message, the reason's text takes its place; a given message is used as
        // it is.
        assertEquals(listOf("warning offline ${ErrorReason.NoNetwork}", "warning offline given"), logged)
    }

    @Test
    fun `handleFatal rethrows only when asked`() {
        val error = StackOverflowError("deep")
        ExceptionHandler.shouldRethrowFatalExceptions = true

        // runCatching also catches Errors, so the rethrown StackOverflowError is captured here.
        val thrown = runCatching { ExceptionHandler.handleFatal(error) }.exceptionOrNull()

        assertSame(error, thrown)
        // The entry is logged before the rethrow, and the trailing space shows that the detailed
        // message defaulted to empty.
        assertEquals(listOf("error deep "), logged)
    }
}
