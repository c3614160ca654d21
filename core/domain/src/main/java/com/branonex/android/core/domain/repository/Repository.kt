/*
 * A read contract whose default methods chain: get strips timestamps from getWithTimestamp,
 * getLatest takes the first value of get, and the parameterized overloads drop their parameter.
 */
package com.branonex.android.core.domain.repository

import com.branonex.android.core.domain.models.TimestampedData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

interface Repository<out TYPE> {

    fun get(): Flow<TYPE> {
        return getWithTimestamp().map { it.data }
    }

    /**
     * Throws unless overridden, so get and getLatest also fail when neither is overridden.
     */
    fun getWithTimestamp(): Flow<TimestampedData<TYPE>> {
        throw NotImplementedError()
    }

    suspend fun getLatest():TYPE {
        return get().first()
    }

    fun refresh() {
        throw NotImplementedError()
    }

    // FIXME - should <P> be contravariant?
    fun<P : Any> get(param: P): Flow<TYPE> {
        return get()
    }

    fun<P : Any> getWithTimestamp(param: P): Flow<TimestampedData<TYPE>> {
        return getWithTimestamp()
    }

    /**
     * Goes through get(param), so an override of that overload changes this result.
     */
    suspend fun<P : Any> getLatest(param: P):TYPE {
        return get(param).first()
    }

    fun<P : Any> refresh(param: P) {
        return refresh()
    }
}
