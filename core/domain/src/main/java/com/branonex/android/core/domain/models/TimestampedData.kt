/*
 * Pairs a value with its SeekDateTime stamp; covariant in T.
 */
package com.branonex.android.core.domain.models

import com.branonex.android.core.common.time.SeekDateTime

data class TimestampedData<out T>(
    val data: T,
    val timestamp: SeekDateTime,
)
