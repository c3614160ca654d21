/*
 * Runs suspend blocks on one of two dedicated single-threaded dispatchers, one for domain work and
 * one for data work, and converts any RuntimeException they throw into a domain exception. The
 * dispatchers are read through getters on each call, so setOverrides changes where later
 * dataContext and domainContext calls run.
 */
package com.branonex.android.core.common.threading

import com.branonex.android.core.common.errors.DomainException
import com.branonex.android.core.common.errors.coroutineExceptionHandler
import com.branonex.android.core.common.errors.toDomainType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

@OptIn(ExperimentalCoroutinesApi::class)
object SeekDispatchers {

    private const val DOMAIN_THREAD_NAME = "Seek Domain Thread"
    private const val DATA_THREAD_NAME = "Seek Data Thread"

    /**
     * Each dispatcher has its own single thread, so work sent to it never runs in parallel with
     * other work on that dispatcher.
     */
    private var domainDispatcher: CoroutineDispatcher =
        newSingleThreadContext(DOMAIN_THREAD_NAME)
    private var dataDispatcher: CoroutineDispatcher =
        newSingleThreadContext(DATA_THREAD_NAME)

    val DOMAIN: CoroutineDispatcher
        get() = domainDispatcher

    val DATA: CoroutineDispatcher
        get() = dataDispatcher

    /**
     * Both dispatchers are replaced together, and blocks that are already running stay on their
     * old dispatcher.
     */
    fun setOverrides(domainOverride: CoroutineDispatcher, dataOverride: CoroutineDispatcher) {
        this.domainDispatcher = domainOverride
        this.dataDispatcher = dataOverride
    }
}

@Throws(DomainException::class)
suspend fun <T> dataContext(
    block: suspend CoroutineScope.() -> T
): T {
    // Only a RuntimeException is translated, so any other Throwable leaves this function
    // unchanged.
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
