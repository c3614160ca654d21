/*
 * Wraps a Joda DateTime, an instant plus a zone, for building, shifting, comparing, printing and
 * parsing dates. The zone only affects field getters and printing: equality, hashing and ordering
 * depend on the instant alone. Results built from raw milliseconds use Joda's default zone, which
 * SeekTimeZone.setDefault changes.
 */
package com.branonex.android.core.common.time

import java.io.Serializable
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

open class SeekDateTime private constructor(private val jodaDateTime: DateTime) :
    Comparable<SeekDateTime>,
    Serializable {

    /**
     * The instant is placed in Joda's current default zone.
     */
    constructor(millis: Long) : this(DateTime(millis))

    /**
     * The fields are read as local time in the given zone, UTC unless one is passed, and Joda
     * rejects out-of-range values.
     */
    constructor(
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int,
        hourOfDay: Int,
        minuteOfHour: Int,
        secondOfMinute: Int,
        millisOfSecond: Int,
        zone: SeekTimeZone = SeekTimeZone.UTC
    ) : this(
        DateTime(
            year,
            monthOfYear,
            dayOfMonth,
            hourOfDay,
            minuteOfHour,
            secondOfMinute,
            millisOfSecond,
            DateTimeZone.forID(zone.id)
        )
    )

    /**
     * These getters read the fields in the held zone, so the same instant can report different
     * days after withTimeZone.
     */
    val dayOfMonth: Int get() = jodaDateTime.dayOfMonth
    val monthOfYear: Int get() = jodaDateTime.monthOfYear
    val year: Int get() = jodaDateTime.year
    val hourOfDay: Int get() = jodaDateTime.hourOfDay
    val millis: Long get() = jodaDateTime.millis

    /**
     * Prints the instant in UTC without milliseconds, for example 2020-01-02T03:04:05Z.
     */
    fun standardApiDateFormat(): String {
        return ISODateTimeFormat.dateTimeNoMillis().print(jodaDateTime.toDateTime(DateTimeZone.UTC))
    }

    fun withFormat(format: SeekDateTimeFormat): String {
        val formatter = DateTimeFormat.forPattern(format.format)
            .withLocale(format.locale)
            .withZone(DateTimeZone.forID(format.timeZone.id))

        /* Strip periods from month names */
        return if (format.format.contains("MMM")) {
            // A pattern containing MMM, including MMMM, also gets the short month name printed on
            // its own. Every occurrence of that text loses its periods, so "Sept." becomes "Sept".
            val month = DateTimeFormat.forPattern("MMM").withLocale(format.locale).withZone(formatter.zone)
                .print(jodaDateTime)
            formatter.print(jodaDateTime).replace(month, month.replace(".", ""))
        } else {
            formatter.print(jodaDateTime)
        }
    }

    /**
     * @param localizedDateFormat a localized date format.
     * Formatters are localized since formats can vary by locale.
     */
    fun withLocalizedFormat(
        localizedDateFormat: SeekDateTimeFormatLocalized,
        timeZone: SeekTimeZone = SeekTimeZone.LOCAL,
        locale: Locale = Locale.getDefault()
    ): String {
        // Joda's short and long date styles differ by locale, so the printed layout depends on the
        // chosen locale.
        val formatter = when (localizedDateFormat) {
            SeekDateTimeFormatLocalized.SHORT_DATE -> DateTimeFormat.shortDate()
            SeekDateTimeFormatLocalized.LONG_DATE -> DateTimeFormat.longDate()
        }

        return formatter.withZone(DateTimeZone.forID(timeZone.id))
            .withLocale(locale)
            .print(jodaDateTime)
    }

    /**
     * Takes the calendar date as seen in the given zone, then returns midnight of that date in
     * Joda's default zone. For example, 2020-01-01T23:00Z read in UTC+2 gives 2 January.
     */
    fun toLocalDate(timeZone: SeekTimeZone): SeekDateTime {
        return SeekDateTime(LocalDate(millis, DateTimeZone.forID(timeZone.id)).toDateTimeAtStartOfDay())
    }

    /**
     * Exact millisecond arithmetic. The result takes the default zone, not the zone held here.
     */
    operator fun plus(duration: SeekDuration): SeekDateTime {
        return SeekDateTime(millis + duration.millis)
    }

    operator fun minus(duration: SeekDuration): SeekDateTime {
        return SeekDateTime(millis - duration.millis)
    }

    /**
     * Calendar arithmetic in the default zone, years before months. Joda clamps the day of month,
     * so adding one month to 31 January gives the last day of February.
     */
    operator fun plus(duration: SeekLargeDuration): SeekDateTime {
        return SeekDateTime(
            DateTime(millis)
                .plusYears(duration.yearsPart)
                .plusMonths(duration.monthsPart)
        )
    }

    operator fun minus(duration: SeekLargeDuration): SeekDateTime {
        return SeekDateTime(
            DateTime(millis)
                .minusYears(duration.yearsPart)
                .minusMonths(duration.monthsPart)
        )
    }

    /**
     * The instant is kept; only the zone used by the getters and printing changes.
     */
    fun withTimeZone(zone: SeekTimeZone): SeekDateTime {
        return SeekDateTime(DateTime(millis, DateTimeZone.forID(zone.id)))
    }

    /**
     * Prints with milliseconds, always in UTC.
     */
    override fun toString(): String {
        return ISODateTimeFormat.dateTime().print(jodaDateTime.toDateTime(DateTimeZone.UTC))
    }

    /**
     * Converting to UTC first makes the same instant in different zones equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is SeekDateTime && toString() == other.toString()
    }

    /**
     * Orders by instant alone, so the result agrees with equals.
     */
    override fun compareTo(other: SeekDateTime): Int {
        return millis.compareTo(other.millis)
    }

    override fun hashCode(): Int {
        // Must agree with equals, which compares the UTC representation
        return toString().hashCode()
    }

    companion object {
        fun now(): SeekDateTime = SeekDateTime(DateTime.now())

        /**
         * Parse the dateTime String
         */
        fun parse(dateTimeString: String): SeekDateTime {
            // Joda's ISO parser keeps any offset in the string as the zone and throws on malformed
            // input.
            return SeekDateTime(DateTime.parse(dateTimeString))
        }

        /**
         * Parse the dateTime String based on the given format
         */
        fun parseWithFormat(dateTimeString: String, format: SeekDateTimeFormat): SeekDateTime {
            // Fields the pattern leaves out of the zone are read in the format's zone.
            val formatter = DateTimeFormat.forPattern(format.format)
                .withZone(DateTimeZone.forID(format.timeZone.id))
                .withLocale(format.locale)
            // The parsed instant is converted to UTC, so the getters of the result report UTC
            // fields.
            val dateTime = formatter.parseDateTime(dateTimeString)
                .toDateTime(DateTimeZone.UTC)
            return SeekDateTime(dateTime)
        }
    }
}
