/*
 * Represents a calendar year and month as an immutable value backed by a Joda YearMonth, built
 * from a SeekDateTime, epoch millis or explicit year and month. Shifting by a SeekDuration or
 * SeekLargeDuration goes through the month's first instant: that instant becomes a SeekDateTime,
 * the duration is applied, and the month containing the result is taken. Formatting, ordering and
 * equality all defer to the wrapped Joda value.
 */
package com.branonex.android.core.common.time

import java.io.Serializable
import org.joda.time.DateTimeZone
import org.joda.time.YearMonth
import org.joda.time.format.DateTimeFormat

class SeekYearMonth private constructor(
    private val jodaYearMonth: YearMonth
) : Comparable<SeekYearMonth>, Serializable {
    constructor(date: SeekDateTime) : this(date.year, date.monthOfYear)

    companion object {
        fun now(): SeekYearMonth {
            return SeekYearMonth(SeekDateTime.now())
        }
    }

    constructor(date: Long) : this(SeekDateTime(date).year, SeekDateTime(date).monthOfYear)

    /**
     * Joda rejects a month outside 1 to 12 with an exception.
     */
    constructor(year: Int, month: Int) : this(YearMonth(year, month))

    val monthOfYear: Int
        get() = jodaYearMonth.monthOfYear

    val year: Int
        get() = jodaYearMonth.year

    /**
     * Joda's toInterval() without a zone runs from the first instant of this month to the first
     * instant of the next in the default time zone, so endMillis is exclusive.
     */
    val startMillis get() = jodaYearMonth.toInterval().startMillis
    val endMillis get() = jodaYearMonth.toInterval().endMillis

    fun withFormat(format: SeekDateTimeFormat) : String {
        val formatter = DateTimeFormat
            .forPattern(format.format)
            .withLocale(format.locale)
            .withZone(DateTimeZone.forID(format.timeZone.id))
        // Abbreviated month names may carry a trailing dot in some locales; strip it
        return formatter.print(jodaYearMonth).let {
            if (format.format.contains("MMM")) {
                val month = DateTimeFormat.forPattern("MMM").withLocale(format.locale).print(jodaYearMonth)
                it.replace(month, month.replace(".", ""))
            } else it
        }
    }

    operator fun plus(duration: SeekDuration): SeekYearMonth = SeekYearMonth(
        SeekDateTime(startMillis) + duration
    )

    operator fun minus(duration: SeekDuration): SeekYearMonth = SeekYearMonth(
        SeekDateTime(startMillis) - duration
    )

    operator fun plus(duration: SeekLargeDuration): SeekYearMonth = SeekYearMonth(
        SeekDateTime(startMillis) + duration
    )

    operator fun minus(duration: SeekLargeDuration): SeekYearMonth = SeekYearMonth(
        SeekDateTime(startMillis) - duration
    )

    override fun hashCode(): Int = jodaYearMonth.hashCode()

    /**
     * Compares the ISO yyyy-MM text, which matches equal year and month.
     */
    override fun equals(other: Any?): Boolean = other is SeekYearMonth && toString() == other.toString()

    override fun compareTo(other: SeekYearMonth) = jodaYearMonth.compareTo(YearMonth(other.year, other.monthOfYear))

    override fun toString(): String = jodaYearMonth.toString()
}
