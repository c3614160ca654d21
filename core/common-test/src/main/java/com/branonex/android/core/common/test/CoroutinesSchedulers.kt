/*
 * Sets up test dispatchers that share the UnitTest's testScheduler. It uses them for Main and for
 * the domain and data overrides of SeekDispatchers, so advancing virtual time drives all three
 * together.
 */
package com.branonex.android.core.common.test

import com.branonex.android.core.common.threading.SeekDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain

fun UnitTest.setCoroutineSchedulers(
    withImmediateThreading: Boolean = false,
) {
    val dispatcherMain = createDispatcher(withImmediateThreading)
    val dispatcherData = createDispatcher(withImmediateThreading)
    val dispatcherDomain = createDispatcher(withImmediateThreading)
    Dispatchers.setMain(dispatcherMain)
    SeekDispatchers.setOverrides(
        domainOverride = dispatcherDomain,
        dataOverride = dispatcherData,
    )
}

fun UnitTest.cleanupCoroutineSchedulers() {
    Dispatchers.resetMain()
}

private fun UnitTest.createDispatcher(
    withImmediateThreading: Boolean = false
): TestDispatcher {
    return when (withImmediateThreading) {
        // Runs started coroutines eagerly until their first suspension.
        true -> UnconfinedTestDispatcher(testScheduler)
        // Queues coroutines until the shared scheduler is advanced.
        false -> StandardTestDispatcher(testScheduler)
    }
}
