/*
 * Groups domain-layer Konsist rules: Domain.rules lists the one use-case coverage rule, also
 * reachable as TestCoverage.useCasesHaveTests.
 */
package com.branonex.android.core.domain.test

import com.branonex.android.core.domain.test.konsist.UseCaseTestCoverage

public object AndroidPlatform {
  public object Domain {
    public val rules: List<UseCaseTestCoverage> = listOf(TestCoverage.useCasesHaveTests)

    public object TestCoverage {
      public val useCasesHaveTests: UseCaseTestCoverage = UseCaseTestCoverage
    }
  }
}
