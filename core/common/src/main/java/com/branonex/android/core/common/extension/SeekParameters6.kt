/*
 * Holds six values as one Koin parameter, built by the six-argument seekParametersOf.
 */
package com.branonex.android.core.common.extension

class SeekParameters6<T, U, V, W, X, Y>(
    val param1: T,
    val param2: U,
    val param3: V,
    val param4: W,
    val param5: X,
    val param6: Y
)
