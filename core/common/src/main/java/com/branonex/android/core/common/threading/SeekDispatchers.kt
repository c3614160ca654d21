package com.branonex.android.core.common.threading

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.newSingleThreadContext

@OptIn(ExperimentalCoroutinesApi::class)
object SeekDispatchers {

    private const val DOMAIN_THREAD_NAME = "Seek Domain Thread"
    private const val DATA_THREAD_NAME = "Seek Data Thread"

    private var domainDispatcher: CoroutineDispatcher =
        newSingleThreadContext(DOMAIN_THREAD_NAME)
    private var dataDispatcher: CoroutineDispatcher =
        newSingleThreadContext(DATA_THREAD_NAME)

    val DOMAIN: CoroutineDispatcher
        get() = domainDispatcher

    val DATA: CoroutineDispatcher
        get() = dataDispatcher

    fun setOverrides(domainOverride: CoroutineDispatcher, dataOverride: CoroutineDispatcher) {
        this.domainDispatcher = domainOverride
        this.dataDispatcher = dataOverride
    }
}
