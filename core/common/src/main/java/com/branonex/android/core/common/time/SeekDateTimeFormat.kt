/*
 * Pairs a Joda pattern with the zone and locale used both to print and to parse.
 */
package com.branonex.android.core.common.time

import java.util.Locale

data class SeekDateTimeFormat(
    val format: String,
    val timeZone: SeekTimeZone = SeekTimeZone.UTC,
    val locale: Locale = Locale.getDefault()
)
