package com.branonex.android.core.common.errors

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Passes the throwables that coroutines do not catch to the [ExceptionHandler].
 */
val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable -> ExceptionHandler.handle(throwable) }
