package com.branonex.android.core.common.errors

import java.io.Serializable

/**
 * What is known of an unrecognised problem: the type of the exception that raised it and its message.
 */
data class ErrorDetail(val type: String, val message: String? = null) : Serializable
