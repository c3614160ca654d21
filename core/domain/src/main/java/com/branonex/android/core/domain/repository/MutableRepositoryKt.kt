@file:JvmName("MutableRepositoryKt")

package com.branonex.android.core.domain.repository

/**
 * Clears the stored data rather than updating with content.
 */
suspend fun <TYPE, MUTATION> MutableRepository<TYPE, MUTATION?>.clear() {
    return update(null)
}
