package com.branonex.android.core.common.extension

/**
 * Parameter holders for DI
 */
class SeekParameters4<T, U, V, W>(val param1: T, val param2: U, val param3: V, val param4: W)
