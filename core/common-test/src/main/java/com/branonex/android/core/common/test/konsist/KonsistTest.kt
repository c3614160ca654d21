/*
 * Adapts one KonsistRule into a JUnit 3 test case named after its group and rule.
 */
package com.branonex.android.core.common.test.konsist

import junit.framework.TestCase

internal class KonsistTest(
    private val rule: KonsistRule,
    private val packageToTest: String,
) : TestCase(KonsistRunner.getTestName(rule)) {

    override fun runTest() {
        // The trailing ".." makes Konsist include the subpackages of packageToTest as well.
        KonsistRunner.runChecks(rule, "$packageToTest..")
    }
}
