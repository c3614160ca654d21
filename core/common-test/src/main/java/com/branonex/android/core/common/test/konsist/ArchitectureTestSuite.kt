/*
 * Groups KonsistRules into a JUnit 3 suite with one KonsistTest per rule, and every rule checks
 * the same package.
 */
package com.branonex.android.core.common.test.konsist

import junit.framework.Test
import junit.framework.TestCase
import junit.framework.TestSuite

abstract class ArchitectureTestSuite : TestCase() {
    abstract val rules: List<KonsistRule>

    /**
     * javaClass is the runtime subclass, so by default the concrete suite's own package is
     * checked.
     */
    open val packageUnderTest = javaClass.`package`.name

    /**
     * Builds a suite with one [KonsistTest] per rule in [rules].
     */
    fun runTests(): TestSuite {
        val suite = TestSuite()

        for (rule in rules) {
            suite.addTest(KonsistTest(rule, packageUnderTest))
        }
        return suite
    }
}
