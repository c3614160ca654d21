/*
 * Defines a serializable tracked event as a name with a key-value data map.
 */
package com.branonex.android.core.common.tracking

import java.io.Serializable

interface Event: Serializable {
    val eventName: String

    val data: Map<String, Any>
}
