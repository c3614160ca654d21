package com.branonex.android.core.common.extension

import com.branonex.android.core.common.errors.ExceptionHandler

/**
 * Unknown names return default instead of throwing. Matching is exact and case-sensitive, and each
 * miss is logged as non-fatal.
 */
inline fun <reified T : Enum<T>> safeValueOf(value: String, default: T): T {
    return try {
        enumValueOf<T>(value)
    } catch (e: IllegalArgumentException) {
        // generate exceptions for unknown enum search values log them as non fatal
        ExceptionHandler.handle(IllegalArgumentException("Invalid enum value for ${T::class.simpleName}"), "Tried to parse value: $value for enum: ${T::class.simpleName}, fell back to: $default")
        return default
    }
}
