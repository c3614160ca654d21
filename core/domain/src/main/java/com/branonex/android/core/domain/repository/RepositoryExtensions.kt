package com.branonex.android.core.domain.repository

import com.branonex.android.core.common.time.SeekDateTime
import com.branonex.android.core.common.time.SeekDuration
import kotlinx.coroutines.flow.first

suspend fun Repository<*>.refreshIfOlderThan(maxAge: SeekDuration) {

    // refresh only if the latest data is older than the allowed age
    val data= getWithTimestamp().first()
    val now = SeekDateTime.now()
    val ageCutoff = now.minus(maxAge)
    // Strictly older: data exactly maxAge old is not refreshed. With a one-hour limit, data two
    // hours old is refreshed and data 30 minutes old is not.
    if(data.timestamp < ageCutoff) {
        refresh()
    }
}
