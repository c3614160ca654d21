/*
 * Contract for one architecture check run against a Konsist scope, plus naming and documentation
 * metadata.
 */
package com.branonex.android.core.common.test.konsist

import com.lemonappdev.konsist.api.container.KoScope

import java.net.URL

interface KonsistRule {

    fun runCheck(koScope: KoScope)

    val ruleName: String
        get() = javaClass.simpleName

    val group: Any

    /**
     * Uses the class name of the group object, not its value.
     */
    val groupName: String
        get() = group.javaClass.simpleName

    val ruleDescription: String

    val documentationLink: URL?
}
