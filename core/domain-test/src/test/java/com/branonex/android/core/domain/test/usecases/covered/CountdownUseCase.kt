/*
 * Emits 3, 2 and 1 on the domain dispatcher, with a 1 s delay after each. It has a test class,
 * which makes it the covered case for the coverage rule.
 */
package com.branonex.android.core.domain.test.usecases.covered

import com.branonex.android.core.common.threading.flowOnDomain
import com.branonex.android.core.domain.usecases.StreamUseCase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

class CountdownUseCase : StreamUseCase<Int> {
    override suspend fun stream() = flow {
        for (second in 3 downTo 1) {
            emit(second)
            delay(1_000)
        }
    }.flowOnDomain()
}
