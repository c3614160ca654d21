package com.branonex.android.core.common.threading

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow that emits each upstream value after passing it through transform
class CoroutineHelpersMapOnDomainInlinedMapClosure<T, R>(
    private val flow: Flow<T>,
    private val transform: suspend (T) -> R
) : Flow<R> {

    override suspend fun collect(collector: FlowCollector<R>) {
        flow.collect { value ->
            collector.emit(transform(value))
        }
    }
}
