/*
 * The Domain platform has one rule, UseCaseTestCoverage. It passes on a package whose use case has
 * a test class, and fails on one whose use case has none, naming that class.
 */
package com.branonex.android.core.domain.test.konsist

import com.branonex.android.core.domain.test.AndroidPlatform
import com.lemonappdev.konsist.api.Konsist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UseCaseTestCoverageTest {

    /**
     * The '..' suffix takes in subpackages, and runCatching keeps the first rule failure as the
     * result.
     */
    private fun check(packageName: String) = runCatching {
        AndroidPlatform.Domain.rules.forEach {
            it.runCheck(Konsist.scopeFromPackage(packagee = "$packageName..", sourceSetName = "test"))
        }
    }

    @Test
    fun `a use case with a test class passes and one without fails`() {
        val uncovered = check("com.branonex.android.core.domain.test.usecases.uncovered").exceptionOrNull()

        assertEquals(listOf(UseCaseTestCoverage), AndroidPlatform.Domain.rules)
        assertTrue(check("com.branonex.android.core.domain.test.usecases.covered").isSuccess)
        assertTrue(uncovered?.message.orEmpty().contains("UntestedDeleteUseCase"))
    }
}
