package com.branonex.android.core.common.test

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * Note:
 * - generic parameter T defines the input object type
 * - generic parameter R defines the result object type; the result of the operation to be tested
 * is returned as the result of this function. A [Flow] result is also observed in the given scope.
 */
fun <T, R> T.testBlocking(
    scope: CoroutineScope? = null,
    suspendFun: suspend T.() -> R
): R {
    val caller = this
    // Without a given scope, Unconfined starts collection on the calling thread at once, so
    // emissions are seen before this returns.
    val namelessScope = scope ?: CoroutineScope(Dispatchers.Unconfined)
    var result: R
    // runBlocking waits for suspendFun, so result is set before the return.
    runBlocking {
        result = caller.run { suspendFun() }
        // Only a Flow result is observed; any other result is just returned.
        if (result is Flow<*>) {
            FlowTestSubscriber.observe(
                scope = namelessScope,
                upstream = result as Flow<*>
            )
        }
    }
    return result
}

fun <T, R> T.testFlowBlocking(
    scope: CoroutineScope? = null,
    suspendFlowable: suspend T.() -> Flow<R>
): FlowTestSubscriber<R> {
    val caller = this
    // SupervisorJob keeps one failed child from cancelling the default scope.
    val nameLessScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    return runBlocking {
        return@runBlocking FlowTestSubscriber.observe<R>(
            scope = nameLessScope,
            upstream = caller.run {
                suspendFlowable()
            }
        )
    }
}

suspend fun <T> Flow<T>.test(
    scope: CoroutineScope? = null
): FlowTestSubscriber<T> {
    val nameLessScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    return FlowTestSubscriber.observe<T>(
        scope = nameLessScope,
        upstream = this
    )
}
