/*
 * Serializable error body holding a code and a message.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val code: String,
    val message: String,
)
