/*
 * Selects Joda's locale-dependent short or long date style.
 */
package com.branonex.android.core.common.time

enum class SeekDateTimeFormatLocalized {
    SHORT_DATE,
    LONG_DATE,
}
