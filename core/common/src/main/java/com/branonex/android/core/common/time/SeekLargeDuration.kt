/*
 * Keeps only the year and month parts of a calendar period between two points. Anything smaller
 * than a month is dropped. SeekDateTime applies these parts with calendar arithmetic.
 */
package com.branonex.android.core.common.time

import org.joda.time.Period
import org.joda.time.PeriodType
import org.joda.time.YearMonth

/**
 * Represents 2 parts of a period -> the years and months.
 */
class SeekLargeDuration private constructor(private val jodaDuration: Period) {

    /**
     * The period is split into several fields. Days, hours and smaller remainders exist, but no
     * getter exposes them.
     */
    constructor(start: Long, end: Long) : this(Period(start, end))

    constructor(start: SeekDateTime, end: SeekDateTime) : this(start.millis, end.millis)

    /**
     * The difference is counted in whole months, so the day fields stay zero.
     */
    constructor(start: SeekYearMonth, end: SeekYearMonth) : this(
        Period(
            YearMonth(start.year, start.monthOfYear),
            YearMonth(end.year, end.monthOfYear),
            PeriodType.yearMonthDayTime()
        )
    )

    val yearsPart: Int get() = jodaDuration.years

    val monthsPart: Int get() = jodaDuration.months

    /**
     * For example, 1 year and 6 months gives 1.5.
     */
    val years: Double
        get() = yearsPart + monthsPart / 12.0

    /**
     * For example, 1 year and 6 months gives 18.
     */
    val months: Long
        get() = monthsPart + yearsPart * 12L

    companion object {
        fun ofYears(numYears: Int): SeekLargeDuration {
            return SeekLargeDuration(Period.years(numYears))
        }

        fun ofMonths(numMonths: Int): SeekLargeDuration {
            return SeekLargeDuration(Period.months(numMonths))
        }
    }
}
