package com.branonex.android.core.common.threading

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

/** Runs the upstream flow on the data dispatcher. */
fun <T> Flow<T>.flowOnData() = flowOn(SeekDispatchers.DATA)

/** Runs the upstream flow on the domain dispatcher. */
fun <T> Flow<T>.flowOnDomain() = flowOn(SeekDispatchers.DOMAIN)

/** Maps each value, with upstream and the transform running on the domain dispatcher. */
inline fun <T, R> Flow<T>.mapOnDomain(crossinline transform: suspend (T) -> R): Flow<R> =
    map { t -> transform(t) }.flowOnDomain()

/** Maps each value and drops null results, with upstream and the transform running on the domain dispatcher. */
inline fun <T, R> Flow<T>.mapNotNullOnDomain(crossinline transform: suspend (T) -> R?): Flow<R> =
    mapNotNull { t -> transform(t) }.flowOnDomain()

/** Maps each value, with upstream and the transform running on the data dispatcher. */
inline fun <T, R> Flow<T>.mapOnData(crossinline transform: suspend (T) -> R): Flow<R> =
    map { t -> transform(t) }.flowOnData()

/** Maps each value and drops null results, with upstream and the transform running on the data dispatcher. */
inline fun <T, R> Flow<T>.mapNotNullOnData(crossinline transform: suspend (T) -> R?): Flow<R> =
    mapNotNull { t -> transform(t) }.flowOnData()
