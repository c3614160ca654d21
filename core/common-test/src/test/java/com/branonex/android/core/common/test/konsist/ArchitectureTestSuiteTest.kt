/*
 * runTests turns each rule into one JUnit test named after its group and rule, runs the rule on
 * the package of ArchitectureTestSuite, and reports an AssertionError from a rule as a failure.
 */
package com.branonex.android.core.common.test.konsist

import com.lemonappdev.konsist.api.container.KoScope
import junit.framework.TestResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ArchitectureTestSuiteTest {

    private object Rules

    private object ClassNamesRule : KonsistRule {
        /**
         * This is an object, so the names gathered here stay for the rest of the test run.
         */
        val seen = mutableListOf<String>()
        override val group = Rules
        override val ruleDescription = "records the classes of the package"
        override val documentationLink = null

        override fun runCheck(koScope: KoScope) {
            seen += koScope.classes().map { it.name }
        }
    }

    private object FailingRule : KonsistRule {
        override val group = Rules
        override val ruleDescription = "always fails"
        override val documentationLink = null

        override fun runCheck(koScope: KoScope) {
            throw AssertionError(ruleDescription)
        }
    }

    private class Suite : ArchitectureTestSuite() {
        override val rules = listOf(ClassNamesRule, FailingRule)
    }

    @Test
    fun `runTests builds one test per rule and runs each rule on the package`() {
        val suite = Suite().runTests()
        val result = TestResult()

        suite.run(result)

        // The test name is the part before '('; the order follows the rules list.
        assertEquals(listOf("Rules - ClassNamesRule", "Rules - FailingRule"), suite.tests().toList().map { it.toString().substringBefore("(") })
        // Both classes sit in the scanned package, so the rule saw them.
        assertTrue(ClassNamesRule.seen.containsAll(listOf("ArchitectureTestSuite", "KonsistTest")))
        assertEquals(2, result.runCount())
        // FailingRule's AssertionError makes the run unsuccessful.
        assertFalse(result.wasSuccessful())
    }
}
