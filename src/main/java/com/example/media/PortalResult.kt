/*
 * Wraps an outcome as either a typed success payload or a failure message.
 */
package com.example.media

sealed class PortalResult<out T> {
    data class Success<T>(val data: T) : PortalResult<T>()
    data class Failure<T>(val message: String) : PortalResult<T>()
}
