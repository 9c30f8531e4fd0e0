/*
 * Outcome of a Control Plane call: either a value, or a failure carrying status, code and message.
 */
package app.host.account

sealed interface AccountAuthControlPlaneResult<out T> {
    data class Success<T>(val value: T) : AccountAuthControlPlaneResult<T>

    data class Failure(
        val status: Int,
        val code: String,
        val message: String,
    ) : AccountAuthControlPlaneResult<Nothing>
}
