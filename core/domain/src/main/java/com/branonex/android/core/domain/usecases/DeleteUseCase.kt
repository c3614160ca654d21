/*
 * Suspending operation that takes a P and returns nothing; it may throw DomainException, which
 * Java callers must handle.
 */
package com.branonex.android.core.domain.usecases

import com.branonex.android.core.common.errors.DomainException

interface DeleteUseCase<P> {
    @Throws(DomainException::class)
    suspend fun perform(param: P)
}
