/*
 * Blocking, non-suspending call with no input that returns an R; it may throw DomainException.
 */
package com.branonex.android.core.domain.usecases

import com.branonex.android.core.common.errors.DomainException

interface NoParamGetUseCase<R> {
    @Throws(DomainException::class)
    fun perform(): R
}
