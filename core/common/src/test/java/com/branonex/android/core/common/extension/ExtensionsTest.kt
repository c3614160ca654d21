/*
 * These tests cover the common extension helpers. Enum and number parsing fall back and log a
 * warning through ExceptionHandler, and blank text becomes null. Reflection reads give null on any
 * failure, and the seekParametersOf holders keep their values.
 */
package com.branonex.android.core.common.extension

import com.branonex.android.core.common.errors.ErrorLoggingTool
import com.branonex.android.core.common.errors.ExceptionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class ExtensionsTest {

    private enum class Colour { RED, GREEN }

    class Greeter(val name: String) {
        fun greet(greeting: String) = "$greeting $name"
    }

    /**
     * Each test instance gets a new list, so each test sees only the warnings from its own calls.
     */
    private val warnings = mutableListOf<String>()

    @Before
    fun setUp() {
        ExceptionHandler.addErrorTrackingTool(object : ErrorLoggingTool {
            override fun logInfo(message: String, detailedMessage: String) = Unit
            override fun logWarning(throwable: Throwable, detailedMessage: String) {
                warnings += detailedMessage
            }
            override fun logError(throwable: Throwable, detailedMessage: String) = Unit
        })
    }

    @Test
    fun `safeValueOf parses a known value and falls back with a warning on an unknown one`() {
        assertEquals(Colour.GREEN, safeValueOf("GREEN", Colour.RED))
        assertEquals(Colour.RED, safeValueOf("BLUE", Colour.RED))
        // Only the unknown value warns; the message gives the enum's simple name and the fallback
        // value.
        assertEquals(listOf("Tried to parse value: BLUE for enum: Colour, fell back to: RED"), warnings)
    }

    @Test
    fun `toIntOrZero parses a number and gives zero with a warning otherwise`() {
        assertEquals(42, "42".toIntOrZero())
        assertEquals(0, "forty".toIntOrZero())
        // Only 'forty' warns; '42' parses without a warning.
        assertEquals(listOf("Unable to parse forty to Int"), warnings)
    }

    @Test
    fun `toNullIfBlank keeps text and drops blank or null`() {
        assertEquals("a", "a".toNullIfBlank())
        assertNull(" ".toNullIfBlank())
        assertNull((null as String?).toNullIfBlank())
    }

    @Test
    fun `reflection helpers read members by name and give null when they cannot`() {
        val greeter = Greeter("Ann")

        // The extra argument is passed to greet, which gives 'Hi Ann'.
        assertEquals("Hi Ann", greeter.safeMethodValueByReflection<String>("greet", "Hi"))
        assertEquals("Ann", greeter.safePropertyValueByReflection<String>("name"))
        // Calling greet without its argument gives null rather than throwing.
        assertNull(greeter.safeMethodValueByReflection<String>("greet"))
        assertNull(greeter.safePropertyValueByReflection<String>("missing"))
        // A null receiver also gives null.
        assertNull(null.safePropertyValueByReflection<String>("name"))
    }

    @Test
    fun `seekParametersOf holds the parameters in order`() {
        // Four values give a holder that can be read as SeekParameters4, and six as
        // SeekParameters6, each in argument order.
        val four = seekParametersOf("a", 1, 2L, 'd').get<SeekParameters4<String, Int, Long, Char>>()
        val six = seekParametersOf("a", 1, 2L, 'd', true, 6.0).get<SeekParameters6<String, Int, Long, Char, Boolean, Double>>()

        assertEquals(listOf("a", 1, 2L, 'd'), listOf(four.param1, four.param2, four.param3, four.param4))
        assertEquals(listOf(true, 6.0), listOf(six.param5, six.param6))
    }
}
