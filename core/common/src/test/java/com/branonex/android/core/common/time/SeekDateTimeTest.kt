/*
 * SeekDateTime behaves as an instant: equality, hashing and toString use UTC whatever zone built
 * it. Formatting and parsing take a zone and locale. Arithmetic adds plain durations as well as
 * calendar months and years.
 */
package com.branonex.android.core.common.time

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SeekDateTimeTest {

    private val melbourne = SeekTimeZone("Australia/Melbourne")
    private val dateTime = SeekDateTime(2024, 3, 5, 10, 15, 30, 0)

    @Before
    fun setUp() {
        SeekTimeZone.setDefault(SeekTimeZone.UTC)
    }

    @Test
    fun `prints in UTC whatever the zone it was made in`() {
        // 21:15 in Melbourne on this date is 10:15 UTC, an offset of +11 hours.
        val inMelbourne = SeekDateTime(2024, 3, 5, 21, 15, 30, 0, melbourne)

        assertEquals("2024-03-05T10:15:30.000Z", inMelbourne.toString())
        assertEquals("2024-03-05T10:15:30Z", inMelbourne.standardApiDateFormat())
        // These are equal because both are the same instant.
        assertEquals(dateTime, inMelbourne)
        assertEquals(dateTime.hashCode(), inMelbourne.hashCode())
        assertEquals(21, dateTime.withTimeZone(melbourne).hourOfDay)
    }

    @Test
    fun `formats with a pattern, zone and locale, stripping dots from month names`() {
        assertEquals("5 Mar 2024 21:15", dateTime.withFormat(SeekDateTimeFormat("d MMM yyyy HH:mm", melbourne, Locale.ENGLISH)))
        assertEquals("5 mars 2024", dateTime.withFormat(SeekDateTimeFormat("d MMM yyyy", locale = Locale.FRENCH)))
        assertEquals("2024.03.05", dateTime.withFormat(SeekDateTimeFormat("yyyy.MM.dd")))
        // Dots that are part of the pattern stay; only dots inside month names are stripped.
        assertEquals("05.03.2024 Mar", dateTime.withFormat(SeekDateTimeFormat("dd.MM.yyyy MMM", locale = Locale.ENGLISH)))
    }

    @Test
    fun `formats localized dates in the given zone and locale`() {
        assertEquals("3/5/24", dateTime.withLocalizedFormat(SeekDateTimeFormatLocalized.SHORT_DATE, SeekTimeZone.UTC, Locale.US))
        assertEquals("March 5, 2024", dateTime.withLocalizedFormat(SeekDateTimeFormatLocalized.LONG_DATE, SeekTimeZone.UTC, Locale.US))
        // 10:15 UTC plus 14 h is 00:15 UTC on 6 March, which is 11:15 in Melbourne, still 6 March
        // there.
        assertEquals("6 mars 2024", (dateTime + 14.HOURS).withLocalizedFormat(SeekDateTimeFormatLocalized.LONG_DATE, melbourne, Locale.FRENCH))
    }

    @Test
    fun `parses ISO text and text in a given format and zone`() {
        // The +11:00 offset brings 21:15 back to 10:15 UTC.
        assertEquals(dateTime, SeekDateTime.parse("2024-03-05T21:15:30+11:00"))
        assertEquals(
            dateTime,
            SeekDateTime.parseWithFormat("05/03/2024 21:15:30", SeekDateTimeFormat("dd/MM/yyyy HH:mm:ss", melbourne))
        )
    }

    @Test
    fun `adds and subtracts durations and calendar periods`() {
        assertEquals(SeekDateTime(2024, 3, 7, 9, 15, 30, 0), dateTime + 2.DAYS - 1.HOURS)
        // 31 January plus one month clamps to 29 February, since 2024 is a leap year.
        assertEquals(SeekDateTime(2024, 2, 29, 10, 15, 30, 0), SeekDateTime(2024, 1, 31, 10, 15, 30, 0) + 1.MONTHS)
        // Two years back gives 5 March 2022, and one month further back gives 5 February.
        assertEquals(SeekDateTime(2022, 2, 5, 10, 15, 30, 0), dateTime - 2.YEARS - 1.MONTHS)
        assertTrue(dateTime < dateTime + 1.MILLISECONDS)
        // Precision reaches the millisecond.
        assertNotEquals(dateTime, dateTime + 1.MILLISECONDS)
    }
}
