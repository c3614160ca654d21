package com.branonex.android.core.common.errors

import java.io.Serializable

/**
 * A sealed class for potential [Exception]s that can occur.
 * This is used to identify and report the [Exception] raised in the DomainException and handle them correctly.
 *
 * For example if on login failure we receive "Not allow to login due to x reason",
 * then we would pass that as the [UserFacingError] variant [errorMessage].
 *
 * Or if we do not recognise the problem the API has thrown we can pass the information to [Errored].
 *
 */
sealed class ErrorReason(val name: String) : Serializable {

    /**
     * Is used to provide the given [detail] to the exception
     */
    data class Errored(val detail: ErrorDetail? = null) : ErrorReason("ERRORED")

    /**
     * Used to communicate the supplied [errorMessage] is to be displayed to the user
     */
    data class UserFacingError(val errorMessage: String) : ErrorReason("USER_FACING_ERROR")

    /**
     * Used to denote device network connectivity is not available.
     */
    object NoNetwork : ErrorReason("NO_NETWORK")

}
