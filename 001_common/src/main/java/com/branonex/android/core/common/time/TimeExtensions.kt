package com.branonex.android.core.common.time

val Int.YEARS get() = SeekLargeDuration.ofYears(this)
val Int.MONTHS get() = SeekLargeDuration.ofMonths(this)

val Int.DAYS get() = SeekDuration.ofDays(this)

val Int.HOURS get() = SeekDuration.ofHours(this)
val Int.MINUTES get() = SeekDuration.ofMinutes(this)
val Int.SECONDS get() = SeekDuration.ofSeconds(this)

val Int.MILLISECONDS get() = SeekDuration.ofMilliseconds(this)
val Long.MILLISECONDS get() = SeekDuration.ofMilliseconds(this)
