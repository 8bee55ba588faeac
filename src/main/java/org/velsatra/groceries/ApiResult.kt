package org.velsatra.groceries

/**
 * What each server call in Api.kt gives. Error carries no data, so it fits every ApiResult<T>.
 */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()

    data class Error(val message: String) : ApiResult<Nothing>()
}
