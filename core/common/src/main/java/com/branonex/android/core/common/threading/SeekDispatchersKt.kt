package com.branonex.android.core.common.threading

import com.branonex.android.core.common.errors.DomainException
import com.branonex.android.core.common.errors.coroutineExceptionHandler
import com.branonex.android.core.common.errors.toDomainType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

@Throws(DomainException::class)
suspend fun <T> dataContext(
    block: suspend CoroutineScope.() -> T
): T {
    return try {
        withContext(SeekDispatchers.DATA + coroutineExceptionHandler, block)
    } catch (exception: RuntimeException) {
        // Translate the exception to a domain type
        throw exception.toDomainType()
    }
}

@Throws(DomainException::class)
suspend fun <T> domainContext(
    block: suspend CoroutineScope.() -> T
): T {
    return try {
        withContext(SeekDispatchers.DOMAIN + coroutineExceptionHandler, block)
    } catch (exception: RuntimeException) {
        throw exception.toDomainType()
    }
}
