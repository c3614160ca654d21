/*
 * Blocking, non-suspending call that maps a P to an R; it may throw DomainException.
 */
package com.branonex.android.core.domain.usecases

import com.branonex.android.core.common.errors.DomainException

interface GetUseCase<P, R> {
    @Throws(DomainException::class)
    fun perform(param: P): R
}
