/*
 * A delete use case that does nothing and has no test class.
 */
package com.branonex.android.core.domain.test.usecases.uncovered

import com.branonex.android.core.domain.usecases.NoParamDeleteUseCase

class UntestedDeleteUseCase : NoParamDeleteUseCase {
    override suspend fun perform() = Unit
}
