/*
 * Adds Int and Long extension properties so durations read as 3.DAYS or 2.MONTHS; years and months
 * give SeekLargeDuration, smaller units give SeekDuration.
 */
package com.branonex.android.core.common.time

val Int.YEARS get() = SeekLargeDuration.ofYears(this)
val Int.MONTHS get() = SeekLargeDuration.ofMonths(this)

val Int.DAYS get() = SeekDuration.ofDays(this.toLong())

val Int.HOURS get() = SeekDuration.ofHours(this.toLong())
val Int.MINUTES get() = SeekDuration.ofMinutes(this.toLong())
val Int.SECONDS get() = SeekDuration.ofSeconds(this.toLong())

val Int.MILLISECONDS get() = SeekDuration.ofMilliseconds(this.toLong())
val Long.MILLISECONDS get() = SeekDuration.ofMilliseconds(this)
