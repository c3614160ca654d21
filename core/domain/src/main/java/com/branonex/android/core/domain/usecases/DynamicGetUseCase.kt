/*
 * Non-suspending lookup where each caller picks the result type T, which may be nullable; it may
 * throw DomainException.
 */
package com.branonex.android.core.domain.usecases

import com.branonex.android.core.common.errors.DomainException

interface DynamicGetUseCase<P> {
    @Throws(DomainException::class)
    fun <T : Any?> perform(param: P): T
}
