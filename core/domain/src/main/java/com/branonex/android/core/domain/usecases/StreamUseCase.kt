package com.branonex.android.core.domain.usecases

import kotlinx.coroutines.flow.Flow

interface StreamUseCase<R> {
    /**
     * Suspending covers only building the Flow; values arrive when it is collected.
     */
    suspend fun stream(): Flow<R>

    // By default the parameter is ignored and the parameterless stream is returned
    suspend fun <P : Any> stream(param: P): Flow<R> = stream()
}
