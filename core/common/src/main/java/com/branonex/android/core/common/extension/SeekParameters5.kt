/*
 * Holds five values as one Koin parameter, built by the five-argument seekParametersOf.
 */
package com.branonex.android.core.common.extension

class SeekParameters5<T, U, V, W, X>(
    val param1: T,
    val param2: U,
    val param3: V,
    val param4: W,
    val param5: X
)
