/*
 * Names a time zone by its identifier. It offers UTC, the device zone, and a way to set Joda's
 * process-wide default zone.
 */
package com.branonex.android.core.common.time

import com.branonex.android.core.common.errors.ExceptionHandler
import java.util.TimeZone
import org.joda.time.DateTimeZone

data class SeekTimeZone(val id: String) {

    companion object {
        val UTC = SeekTimeZone("UTC")

        /**
         * The device zone is read again on each access. An invalid zone is reported, then replaced
         * with UTC.
         */
        val LOCAL
            get() = try {
                SeekTimeZone(TimeZone.getDefault().id)
            } catch (e: IllegalArgumentException) {
                ExceptionHandler.handle(e)
                UTC
            }

        /**
         * The change affects every SeekDateTime later built from raw milliseconds.
         */
        fun setDefault(zone: SeekTimeZone) {
            DateTimeZone.setDefault(DateTimeZone.forID(zone.id))
        }
    }
}
