/*
 * SeekDuration totals the time between two points, and SeekLargeDuration counts years and months.
 * SeekYearMonth steps, compares, bounds and formats months. TimeProvider checks an age limit, and
 * MillisecondTimestamp gives differences clamped at zero.
 */
package com.branonex.android.core.common.time

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class DurationsTest {

    @Before
    fun setUp() {
        // Times built without a zone use the default, so every bound and format below is in UTC.
        SeekTimeZone.setDefault(SeekTimeZone.UTC)
    }

    @Test
    fun `SeekDuration measures between two times and adds up`() {
        val duration = SeekDuration(SeekDateTime(2024, 1, 1, 0, 0, 0, 0), SeekDateTime(2024, 1, 2, 1, 30, 15, 0))

        // Each unit is a whole total. 1 day 1 h 30 min 15 s gives 25 h, 25×60+30 = 1530 min and
        // 1530×60+15 = 91815 s.
        assertEquals(listOf(1L, 25L, 1530L, 91815L), listOf(duration.days, duration.hours, duration.minutes, duration.seconds))
        assertEquals(90.MINUTES, 1.HOURS + 30.MINUTES)
        assertEquals(1500L.MILLISECONDS, 2.SECONDS - 500.MILLISECONDS)
    }

    @Test
    fun `SeekLargeDuration counts years and months`() {
        val between = SeekLargeDuration(SeekYearMonth(2023, 11), SeekYearMonth(2025, 2))
        val betweenTimes = SeekLargeDuration(SeekDateTime(2020, 1, 15, 0, 0, 0, 0), SeekDateTime(2022, 7, 20, 0, 0, 0, 0))

        // November 2023 to February 2025 is 15 months. That is 1 year and 3 months, or 15/12 =
        // 1.25 years.
        assertEquals(1, between.yearsPart)
        assertEquals(3, between.monthsPart)
        assertEquals(1.25, between.years, 0.0)
        assertEquals(15L, between.months)
        // 15 January 2020 to 20 July 2022 is 2 years 6 months, which makes 30 months.
        assertEquals(30L, betweenTimes.months)
    }

    @Test
    fun `SeekYearMonth steps, compares and formats`() {
        val march = SeekYearMonth(2024, 3)

        assertEquals(SeekYearMonth(2025, 1), march + 10.MONTHS)
        assertEquals(SeekYearMonth(2023, 3), march - 1.YEARS)
        // From 1 March, 31 days reach 1 April, and one day back reaches 29 February.
        assertEquals(SeekYearMonth(2024, 4), march + 31.DAYS)
        assertEquals(SeekYearMonth(2024, 2), march - 1.DAYS)
        // The last hour of March in UTC still belongs to March.
        assertEquals(march, SeekYearMonth(SeekDateTime(2024, 3, 31, 23, 0, 0, 0).millis))
        assertTrue(march < SeekYearMonth(2024, 4))
        assertEquals(SeekDateTime(2024, 3, 1, 0, 0, 0, 0).millis, march.startMillis)
        // endMillis is the first instant of the next month.
        assertEquals(SeekDateTime(2024, 4, 1, 0, 0, 0, 0).millis, march.endMillis)
        // The French short month name has a trailing dot, and the formatter strips it.
        assertEquals("févr 2024", SeekYearMonth(2024, 2).withFormat(SeekDateTimeFormat("MMM yyyy", locale = Locale.FRENCH)))
        assertEquals("02.2024 févr", SeekYearMonth(2024, 2).withFormat(SeekDateTimeFormat("MM.yyyy MMM", locale = Locale.FRENCH)))
    }

    @Test
    fun `TimeProvider accepts timestamps within the max age`() {
        val now = SeekDateTime(2024, 3, 5, 12, 0, 0, 0)
        val provider = TimeProvider { now }

        assertTrue(provider.isTimestampNewEnough(null, now - 100.DAYS))
        // An age equal to the maximum still counts as new enough; 61 minutes does not, and a null
        // maximum accepts any age.
        assertTrue(provider.isTimestampNewEnough(1.HOURS, now - 1.HOURS))
        assertFalse(provider.isTimestampNewEnough(1.HOURS, now - 61.MINUTES))
    }

    @Test
    fun `MillisecondTimestamp gives the positive time since a start`() {
        val timestamp = MillisecondTimestamp()
        val start = timestamp.millisSinceEpoch - 2500

        assertEquals(2500L, timestamp.positiveMillisSince(start))
        // 2500 ms truncates to 2 s. A start in the future gives 0 rather than a negative value.
        assertEquals(2L, timestamp.positiveSecondsSince(start))
        assertEquals(0L, timestamp.positiveMillisSince(timestamp.millisSinceEpoch + 1))
        assertEquals(0L, timestamp.positiveSecondsSince(timestamp.millisSinceEpoch + 1000))
    }
}
