/*
 * Supplies the current time and local zone through overridable methods or an injected clock
 * function.
 */
package com.branonex.android.core.common.time

open class TimeProvider(
        private val getCurrentTime: () -> SeekDateTime = { SeekDateTime.now() }
) {
    open fun localTimezone() : SeekTimeZone = SeekTimeZone.LOCAL

    open fun now() : SeekDateTime = getCurrentTime()

    // A null maxAge accepts any timestamp; otherwise the timestamp must be at most maxAge before
    // now.
    fun isTimestampNewEnough(maxAge: SeekDuration?, timestamp: SeekDateTime): Boolean =
            maxAge == null || timestamp.millis >= now().millis - maxAge.millis
}
