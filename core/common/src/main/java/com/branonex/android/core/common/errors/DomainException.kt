package com.branonex.android.core.common.errors

/**
 * An exception raised in the domain layer, identified by its [errorReason].
 */
class DomainException(
    val errorReason: ErrorReason,
    message: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause)

/**
 * Translates the exception to a [DomainException]; an unrecognised one becomes [ErrorReason.Errored].
 */
fun RuntimeException.toDomainType(): DomainException =
    this as? DomainException ?: DomainException(ErrorReason.Errored(ErrorDetail(javaClass.name, message)), message, this)
