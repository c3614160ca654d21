/*
 * Defines a tracked screen, identified only by its name.
 */
package com.branonex.android.core.common.tracking

interface Screen {
    val screenName: String
}
