/*
 * Captures the current wall-clock time once, at construction, and measures the time elapsed since
 * a given start, clamping negative differences to zero.
 */
package com.branonex.android.core.common.time

import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * A timestamp corresponding to the timestamp at instantiation in milliseconds.
 */
class MillisecondTimestamp : Serializable {
    val millisSinceEpoch: Long = System.currentTimeMillis()
}

fun MillisecondTimestamp.positiveMillisSince(startTimeMillis: Long): Long {
    val difference = millisSinceEpoch - startTimeMillis
    return if (difference < 0) 0L else difference
}

fun MillisecondTimestamp.positiveSecondsSince(startTimeMillis: Long): Long {
    val difference = millisSinceEpoch - startTimeMillis
    // Seconds are truncated, so a difference of 1999 ms yields 1.
    return if (difference < 0) 0L else TimeUnit.MILLISECONDS.toSeconds(difference)
}
