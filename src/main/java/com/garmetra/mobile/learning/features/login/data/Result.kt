package com.garmetra.mobile.learning.features.login.data

/**
 * A generic class that holds either a successful value or an error.
 * @param <T>
 */

sealed class Result<out T : Any> {

    data class Success<out T : Any>(val data: T) : Result<T>()
    /**
     * Typed as Result<Nothing> so that, with covariant T, one Error fits any Result<T>.
     */
    data class Error(val exception: Exception) : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }

}
