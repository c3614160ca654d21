/*
 * Suspending operation that takes a P and returns an R; it may throw DomainException.
 */
package com.branonex.android.core.domain.usecases

import com.branonex.android.core.common.errors.DomainException

interface UpdateUseCase<P, R> {
    @Throws(DomainException::class)
    suspend fun perform(param: P): R
}
