/*
 * Turns blank or null strings into null, and parses strings to Int with zero as the fallback.
 */
package com.branonex.android.core.common.extension

import com.branonex.android.core.common.errors.ExceptionHandler

fun String?.toNullIfBlank(): String? {
    return if(isNullOrBlank()) null else this
}

fun String.toIntOrZero(): Int {
    return try {
        this.toInt()
    } catch (nfe: NumberFormatException) {
        // A parse failure goes to ExceptionHandler as a warning instead of being thrown.
        ExceptionHandler.handle(nfe, "Unable to parse $this to Int")
        0
    }
}
