package com.branonex.android.core.common.extension

import org.koin.core.parameter.parametersOf

/**
 * Various parameter holder classes and helper functions have been provided to help easily pass multiple String
 * dependencies to the Koin Dependency Injection DAO's.
 * @usage
 *  private val tokenLocalDataSource: TokenLocalDataSource by inject {
 *         seekParametersOf(
 *             env,
 *             buildConstants.baseUrl,
 *             buildConstants.clientId,
 *             buildConstants.clientSecret
 *         )
 *     }
 */
internal fun <T, U, V, W>seekParametersOf(
    param1: T,
    param2: U,
    param3: V,
    param4: W
) = parametersOf(SeekParameters4(param1, param2, param3, param4))

/**
 * Each overload wraps its arguments in one holder object, so the Koin definition gets a single
 * parameter and reads the values by position.
 */
internal fun <T, U, V, W, X>seekParametersOf(
    param1: T,
    param2: U,
    param3: V,
    param4: W,
    param5: X
) = parametersOf(SeekParameters5(param1, param2, param3, param4, param5))

internal fun <T, U, V, W, X, Y>seekParametersOf(
    param1: T,
    param2: U,
    param3: V,
    param4: W,
    param5: X,
    param6: Y
) = parametersOf(SeekParameters6(param1, param2, param3, param4, param5, param6))
