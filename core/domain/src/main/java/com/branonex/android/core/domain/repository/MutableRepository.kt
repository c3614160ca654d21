package com.branonex.android.core.domain.repository

/**
 * A contract that adds a function to update data in a source of data
 */
interface MutableRepository<out TYPE, in MUTATION> : Repository<TYPE> {

    /**
     * Updates the source of data with the given delta value
     *
     * @param delta The data that needs to be stored into a persistent source
     */
    suspend fun update(delta: MUTATION)
}

/**
 * Clears the stored data rather than updating with content.
 */
suspend fun <TYPE, MUTATION> MutableRepository<TYPE, MUTATION?>.clear() {
    // Only callable where the mutation type is nullable; null is the value that means clear.
    return update(null)
}
