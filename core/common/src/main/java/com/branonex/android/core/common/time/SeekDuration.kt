/*
 * Holds an exact length of time in milliseconds. Day and hour counts are fixed-size standard
 * units, so daylight-saving transitions are ignored. The sum and difference operators return new
 * instances.
 */
package com.branonex.android.core.common.time

import org.joda.time.Duration

class SeekDuration private constructor(private val jodaDuration: Duration) {

    /**
     * The length is end minus start, in milliseconds.
     */
    constructor(start: Long, end: Long) : this(Duration(start, end))

    constructor(start: SeekDateTime, end: SeekDateTime) : this(Duration(start.millis, end.millis))

    /**
     * These are truncated whole units derived from the millisecond length, so 90 minutes gives 1
     * hour and 0 days.
     */
    val days: Long get() = jodaDuration.standardDays

    val hours: Long get() = jodaDuration.standardHours

    val minutes: Long get() = jodaDuration.standardMinutes

    val seconds: Long get() = jodaDuration.standardSeconds

    val millis: Long get() = jodaDuration.millis

    /**
     * Two durations are equal exactly when their millisecond lengths match.
     */
    override fun equals(other: Any?): Boolean {
        return other is SeekDuration && millis == other.millis
    }

    override fun hashCode(): Int {
        return jodaDuration.hashCode()
    }

    operator fun plus(duration: SeekDuration): SeekDuration {
        return ofMilliseconds(millis + duration.millis)
    }

    operator fun minus(duration: SeekDuration): SeekDuration {
        return ofMilliseconds(millis - duration.millis)
    }

    companion object {
        /**
         * A standard day is always 86,400,000 ms, even across daylight-saving changes.
         */
        fun ofDays(numDays: Long): SeekDuration {
            return SeekDuration(Duration.standardDays(numDays))
        }

        fun ofHours(numHours: Long): SeekDuration {
            return SeekDuration(Duration.standardHours(numHours))
        }

        fun ofMinutes(numMinutes: Long): SeekDuration {
            return SeekDuration(Duration.standardMinutes(numMinutes))
        }

        fun ofSeconds(numSeconds: Long): SeekDuration {
            return SeekDuration(Duration.standardSeconds(numSeconds))
        }

        fun ofMilliseconds(numMillis: Long): SeekDuration {
            return SeekDuration(Duration(numMillis))
        }
    }
}
