/*
 * Names a single KonsistRule and runs it against one package's declarations in a source set.
 */
package com.branonex.android.core.common.test.konsist

import com.lemonappdev.konsist.api.Konsist

object KonsistRunner {

    /**
     * For example, group class Layers and rule NoCycles give "Layers - NoCycles".
     */
    fun getTestName(rule: KonsistRule): String = "${rule.groupName} - ${rule.ruleName}"

    fun runChecks(rule: KonsistRule, packageName: String, sourceSet: String = "main") {
        val konsist = Konsist.scopeFromPackage(
            packagee = packageName,
            sourceSetName = sourceSet,
        )
        rule.runCheck(konsist)
    }
}
