/*
 * Checks, across a Konsist scope, that every class extending one of seven use-case base types has
 * a matching test class. The object names AndroidPlatform.Domain.TestCoverage as its group, and
 * that group in turn exposes it as useCasesHaveTests.
 */
package com.branonex.android.core.domain.test.konsist

import com.lemonappdev.konsist.api.container.KoScope
import com.lemonappdev.konsist.api.ext.list.withParentOf
import com.lemonappdev.konsist.api.verify.assertTrue
import com.branonex.android.core.common.test.konsist.KonsistRule
import com.branonex.android.core.domain.test.AndroidPlatform
import com.branonex.android.core.domain.usecases.DeleteUseCase
import com.branonex.android.core.domain.usecases.DynamicGetUseCase
import com.branonex.android.core.domain.usecases.GetUseCase
import com.branonex.android.core.domain.usecases.NoParamDeleteUseCase
import com.branonex.android.core.domain.usecases.NoParamGetUseCase
import com.branonex.android.core.domain.usecases.StreamUseCase
import com.branonex.android.core.domain.usecases.UpdateUseCase

import java.net.URL

/**
 * Konsist rule to enforce that every use case class has a corresponding test class.
 */
public object UseCaseTestCoverage : KonsistRule {
  override val group: AndroidPlatform.Domain.TestCoverage = AndroidPlatform.Domain.TestCoverage
  override val ruleDescription: String = "All UseCase classes should have a matching test class"
  override val documentationLink: URL? = null

  override fun runCheck(koScope: KoScope) {
    // Only classes whose parents include one of these seven types are checked; the false argument
    // means an empty match set does not fail the rule.
    koScope
      .classes()
      .withParentOf(
        GetUseCase::class,
        NoParamGetUseCase::class,
        DynamicGetUseCase::class,
        DeleteUseCase::class,
        NoParamDeleteUseCase::class,
        StreamUseCase::class,
        UpdateUseCase::class,
      )
      .assertTrue(false, ruleDescription, ruleName) {
        // A class fails when no test class named after it, such as FooUseCaseTest for FooUseCase,
        // exists.
        it.hasTestClass()
      }
  }
}
